/*
 * Deletes persisted events that refer to custom fields that no longer exist. It collects the IDs
 * of all current custom field prototypes into a set. It then removes every event whose member name
 * has the custom field prefix but is not in that set. The deleted count is logged, and the
 * refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveEventsForRemovedCustomFields extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringRemoveEventsForRemovedCustomFields.class);

  @Override
  public void apply(Entity metaData) {
    // Set of current prototype IDs, built once so each event check is a hash lookup.
    final Set<String> fieldIds = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("AbstractCustomFieldPrototype"))).select(new ISelector<Entity, String>() {
      public String select(Entity acfp) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(acfp, "AbstractCustomFieldPrototype")).getId(acfp);
      }
    }));
    Iterable<Entity> events = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("PersistentEvent"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity pe) {
        String memberName = (String) PrimitiveAssociationSemantics.get(pe, "memberName", String.class, null);
        if (memberName == null) {
          return false;
        }
        // The whole memberName, prefix included, is compared against the IDs, so a match needs an
        // ID that contains the prefix. Events with a null memberName are kept.
        return memberName.startsWith("__CUSTOM_FIELD__") && !(SetSequence.fromSet(fieldIds).contains(memberName));
      }
    });
    int count = 0;
    // Removes while iterating the filtered query, counting deletions for the log.
    for (Entity e : Sequence.fromIterable(events)) {
      count++;
      EntityOperations.remove(e);
    }

    if (log.isInfoEnabled()) {
      log.info("Deleted " + count + " events");
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

}
