/*
 * Moves each MailRule's command value into newIssueCommand and then clears command, working in
 * batches through doUnit, whose callback returns how many rules it handled. A rule whose
 * newIssueCommand is already set keeps that value, and its command is cleared anyway. The
 * refactoring is then saved as applied under its name.
 */
package jetbrains.youtrack.mailbox.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyNotNull;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameCommandProperty extends Refactoring {
  public RefactoringRenameCommandProperty() {
  }

  @Override
  public void apply(final Entity t) {
    final String oldPropName = "command";
    doUnit("Processed %d mailrules", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(final Integer count) {
        // No skip offset is needed here: every rule handled has its command cleared, so a later
        // call's query only matches rules that are not yet processed.
        Iterable<Entity> mailRules = QueryOperations.take(QueryOperations.query("MailRule", new PropertyNotNull("command")), count);
        int counter = 0;
        for (Entity rule : Sequence.fromIterable(mailRules)) {
          ++counter;
          String command = (String) PrimitiveAssociationSemantics.get(rule, "command", null);
          if (PrimitiveAssociationSemantics.get(rule, "newIssueCommand", String.class, null) == null) {
            PrimitiveAssociationSemantics.set(rule, "newIssueCommand", command, String.class);
          }
          PrimitiveAssociationSemantics.set(rule, "command", null);
        }
        return counter;
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(t, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), t);
  }
}
