/*
 * Makes field names unique within each bundle, and only on installations whose notification base
 * URL contains a fixed marker. apply walks all Field entities and keeps a set of names already
 * seen per bundle. It appends "_renamed" to a field's name until the name no longer collides.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Refactoring_JT_15535 extends Refactoring {

  @Override
  public boolean shouldApply(Entity context) {
    // The null check and the lowercased search both read baseUrl, and the match counts only when
    // it starts after the first character.
    return super.shouldApply(context) && PrimitiveAssociationSemantics.<Entity, String>get(((Entity) ServiceLocator.<Entity>getBean("notificationsConfig")), "baseUrl", String.class, null) != null && (((String) PrimitiveAssociationSemantics.<Entity, String>get(((Entity) ServiceLocator.<Entity>getBean("notificationsConfig")), "baseUrl", String.class, null)).toLowerCase()).indexOf("tracker.example") > 0;
  }

  public void apply(Entity context) {
    Map<Entity, Set<String>> fieldNames = new HashMap<Entity, Set<String>>();
    for (Entity field : Sequence.fromIterable(QueryOperations.<String>queryGetAll("Field"))) {
      Entity bundle = AssociationSemantics.<Entity>getToOne(field, "bundle");
      Set<String> names = fieldNames.get(bundle);
      // Fields without a bundle share the map's null key, so their names are made unique among
      // themselves.
      if (names == null) {
        names = new HashSet<String>();
        fieldNames.put(bundle, names);
      }

      String name = (String) PrimitiveAssociationSemantics.<Entity, String>get(field, "name", String.class, null);
      // Three fields named "A" in one bundle end as "A", "A_renamed" and "A_renamed_renamed"; a
      // field's name is written only when it changes.
      while (names.contains(name)) {
        name += "_renamed";
        PrimitiveAssociationSemantics.<Entity, String>set(field, "name", name, String.class);
      }
      names.add(name);
    }


    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(context, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), context);
  }
}
