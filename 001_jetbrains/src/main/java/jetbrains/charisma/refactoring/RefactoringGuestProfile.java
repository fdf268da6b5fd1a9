/*
 * Sets welcomeActiveTab to 0 on the profile of each user whose login is "guest"; the refactoring
 * does not apply in test mode.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RefactoringGuestProfile extends Refactoring {
  @Override
  public boolean shouldApply(Entity applicationMetaData) {
    // Returns false in test mode, so the guest profile is then left as it is.
    return !ConfigurationUtil.isTestMode();
  }

  @Override
  public void apply(Entity applicationMetaData) {
    Sequence.fromIterable(QueryOperations.query(null, "User", new PropertyEqual("login", "guest"))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity user) {
        // The value is stored as an Integer on the profile reached through the user's profile
        // link; every matching user is updated, not only the first.
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "welcomeActiveTab", 0, Integer.class);
      }
    });
  }
}
