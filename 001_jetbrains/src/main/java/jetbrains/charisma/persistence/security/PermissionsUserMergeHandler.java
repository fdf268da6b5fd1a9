/*
 * Transfers a merged user's role entities and group memberships onto the target user, and does
 * nothing when the target is the guest.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PermissionsUserMergeHandler implements UserMergeHandler {
  @Override
  public void handle(Entity from, final Entity into) {

    // roles and group memberships are not transferred to the guest user
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
      // First pass: each entity in the source user's userRoles is attached to into through the
      // userRoles/user aggregation with setManyToOne.
      final Iterable<Entity> userRoles = AssociationSemantics.getToMany(from, "userRoles");
      Sequence.fromIterable(userRoles)
          .visitAll(new IVisitor<Entity>() {
            public void visit(Entity userRole) {
              AggregationAssociationSemantics.setManyToOne(into, "userRoles", "user", userRole);
            }
          }
          );
      // Second pass reads the source's userRoles from the entity again, rather than reusing
      // userRoles, and links each result to into with createOneToMany.
      Sequence.fromIterable(AssociationSemantics.getToMany(from, "userRoles"))
          .visitAll(new IVisitor<Entity>() {
            public void visit(Entity userRole) {
              AggregationAssociationSemantics.createOneToMany(into, "userRoles", "user", userRole);
            }
          }
          );
      // into is added to every group of the source user through the "security" bean; the source
      // user's own memberships are not removed here.
      Sequence.fromIterable(AssociationSemantics.getToMany(from, "groups")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity group) {
          ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(into, group);
        }
      });
    }
  }
}
