/*
 * When one custom field replaces another, every TeamcityBuildConfMapping whose buildField link
 * points at the old field is repointed to the new one.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldReplaceHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityCustomFieldReplaceHandler extends CustomFieldReplaceHandler {

  @Override
  public void processReplace(Entity old, final Entity current) {
    // Only mappings linked to old are visited; if none match, nothing is written.
    Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("buildField", old))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // The replacement is cast to BundleProjectCustomField before it is linked, so current must
        // be of that entity type.
        DirectedAssociationSemantics.setToOne(it, "buildField", DnqUtils.<Entity>cast(current, "BundleProjectCustomField"));
      }
    });
  }

}
