/*
 * Sets the filterByRegexes flag of every MailRule to the value of its filterAutoReplies flag, one
 * rule at a time. It then records the refactoring as applied under its name in the application
 * metadata.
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

public class RefactoringSetFilterByRegexes extends Refactoring {
  public RefactoringSetFilterByRegexes() {
  }

  @Override
  public void apply(Entity t) {
    Sequence.fromIterable((Sequence.<Entity>fromIterable((Iterable<Entity>) QueryOperations.queryGetAll("MailRule")))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Only filterByRegexes is written, and it takes whatever value the getter returns for
        // filterAutoReplies, which itself is left unchanged.
        PrimitiveAssociationSemantics.set(it, "filterByRegexes", (Comparable) PrimitiveAssociationSemantics.get(it, "filterAutoReplies", Boolean.class, null), Boolean.class);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(t, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), t);
  }
}
