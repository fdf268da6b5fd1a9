/*
 * Migration that renames predefined field bundles from their Default-prefixed names to plain
 * names, for example DefaultStates to States. apply walks the static old-to-new map and looks up
 * the first FieldBundle with each old name. It renames that bundle unless a Bundle already holds
 * the new name. It then flushes and records the refactoring as applied on the root's
 * ApplicationMetaData.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameDefaultBundlesForPredefinedFields extends Refactoring {
  /**
   * Keys and values are paired by position, so five old names map to five new ones. The map is a
   * HashMap, so apply visits the names in no fixed order.
   */
  private static Map<String, String> OLD_NAMES_TO_NEW_NAMES = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), "DefaultStates", "DefaultSubsystems", "DefaultTypes", "DefaultVersions", "DefaultPriorities").withValues("States", "Subsystems", "Types", "Versions", "Priorities");

  public RefactoringRenameDefaultBundlesForPredefinedFields() {
    super();
  }

  public void apply(Entity root) {
    for (String oldName : SetSequence.fromSet(MapSequence.fromMap(OLD_NAMES_TO_NEW_NAMES).keySet())) {
      Entity bundleToRename = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", oldName)));
      // A name with no matching FieldBundle yields no entity and is skipped, so the migration
      // tolerates bundles that were already renamed or never existed.
      if (!(EntityOperations.equals(bundleToRename, null))) {
        String newName = MapSequence.fromMap(OLD_NAMES_TO_NEW_NAMES).get(oldName);
        // rename only when no bundle already uses the new name
        if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newName)))) {
          PrimitiveAssociationSemantics.set(bundleToRename, "name", newName, String.class);
        }
      }
    }
    // The flush stores the renames before the refactoring is marked as applied.
    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(root, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), root);
  }
}
