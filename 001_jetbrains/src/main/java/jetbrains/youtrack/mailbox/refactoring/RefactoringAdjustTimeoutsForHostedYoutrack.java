/*
 * Caps the connection and socket timeouts of every stored Mailbox at a limit that depends on the
 * deployment: 60 on hosted instances and 5 * 60 = 300 otherwise. A timeout that is zero, negative
 * or above the limit is overwritten with the limit, and any other value is left as it is. After
 * all mailboxes are visited, the refactoring is saved as applied under its name in the application
 * metadata.
 */
package jetbrains.youtrack.mailbox.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAdjustTimeoutsForHostedYoutrack extends Refactoring {
  public RefactoringAdjustTimeoutsForHostedYoutrack() {
  }

  @Override
  public void apply(final Entity t) {
    // Held in a wrapper so the anonymous visitor below can read a value that is assigned in either
    // branch.
    final Wrappers._int maxTimeout = new Wrappers._int(0);
    if (ConfigurationUtil.isYoutrackHosted()) {
      maxTimeout.value = 60;
    } else {
      maxTimeout.value = 5 * 60;
    }

    Sequence.fromIterable((Sequence.<Entity>fromIterable((Iterable<Entity>) QueryOperations.queryGetAll("Mailbox")))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Example on a hosted instance: 0 becomes 60, 120 becomes 60 and 45 is kept. Without
        // hosting, 120 is kept.
        if ((((Integer) PrimitiveAssociationSemantics.get(it, "connectionTimeout", Integer.class, null)) <= 0) || (((Integer) PrimitiveAssociationSemantics.get(it, "connectionTimeout", Integer.class, null)) > maxTimeout.value)) {
          PrimitiveAssociationSemantics.set(it, "connectionTimeout", maxTimeout.value, Integer.class);
        }
        if ((((Integer) PrimitiveAssociationSemantics.get(it, "socketTimeout", Integer.class, null)) <= 0) || (((Integer) PrimitiveAssociationSemantics.get(it, "socketTimeout", Integer.class, null)) > maxTimeout.value)) {
          PrimitiveAssociationSemantics.set(it, "socketTimeout", maxTimeout.value, Integer.class);
        }
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(t, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), t);
  }
}
