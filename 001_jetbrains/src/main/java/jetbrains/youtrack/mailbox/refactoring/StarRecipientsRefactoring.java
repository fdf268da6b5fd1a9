/*
 * Turns the starRecipients flag on for every MailRule, whatever its earlier value was. It then
 * records the refactoring as applied under its name in the application metadata.
 */
package jetbrains.youtrack.mailbox.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StarRecipientsRefactoring extends Refactoring {
  public StarRecipientsRefactoring() {
  }

  @Override
  public void apply(Entity t) {
    Sequence.fromIterable((Sequence.<Entity>fromIterable((Iterable<Entity>) QueryOperations.queryGetAll("MailRule")))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Rules are not filtered, so a rule that already has the flag set is simply written again
        // with true.
        PrimitiveAssociationSemantics.set(it, "starRecipients", true, Boolean.class);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(t, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), t);
  }
}
