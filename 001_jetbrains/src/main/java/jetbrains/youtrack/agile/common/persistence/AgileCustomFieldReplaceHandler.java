/*
 * Repoints Agile board field links when one project custom field entity is replaced by another:
 * processReplace loads every "Agile" entity and, for each of five to-one links (state, version,
 * time, color, swimlane type), sets the link to current wherever it equals old.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldReplaceHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileCustomFieldReplaceHandler extends CustomFieldReplaceHandler {

  @Override
  public void processReplace(Entity old, Entity current) {
    // Every board is scanned and each link is checked on its own, so a board that uses old in
    // several roles has all of them updated in one pass.
    for (Entity agile : Sequence.fromIterable(QueryOperations.queryGetAll("Agile"))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "stateField"), old)) {
        // current is cast to the link's target entity type before it is assigned.
        DirectedAssociationSemantics.setToOne(agile, "stateField", DnqUtils.cast(current, "BundleProjectCustomField"));
      }
      if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "versionField"), old)) {
        DirectedAssociationSemantics.setToOne(agile, "versionField", DnqUtils.cast(current, "BundleProjectCustomField"));
      }
      if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "timeField"), old)) {
        // Unlike the other four links, the time field targets SimpleProjectCustomField, so the
        // cast uses that type here.
        DirectedAssociationSemantics.setToOne(agile, "timeField", DnqUtils.cast(current, "SimpleProjectCustomField"));
      }
      if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "colorField"), old)) {
        DirectedAssociationSemantics.setToOne(agile, "colorField", DnqUtils.cast(current, "BundleProjectCustomField"));
      }
      if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneTypeField"), old)) {
        DirectedAssociationSemantics.setToOne(agile, "swimlaneTypeField", DnqUtils.cast(current, "BundleProjectCustomField"));
      }
    }
  }
}
