/*
 * Every User whose tcNotificationsEnabled property is true gets tcCCCNotificationsEnabled set to
 * true on the entity linked as that user's profile. The refactoring is then recorded as applied.
 * The user's own flag is left unchanged.
 */
package jetbrains.charisma.teamcity.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MigrateTeamCityNotificationSettings extends Refactoring {
  @Override
  public void apply(Entity entity) {
    // Users with the flag false or unset are skipped, so their profile setting keeps whatever
    // value it already had.
    Sequence.fromIterable(QueryOperations.query(null, "User", new PropertyEqual("tcNotificationsEnabled", Boolean.TRUE))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity user) {
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "tcCCCNotificationsEnabled", Boolean.valueOf(true), Boolean.class);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), entity);
  }
}
