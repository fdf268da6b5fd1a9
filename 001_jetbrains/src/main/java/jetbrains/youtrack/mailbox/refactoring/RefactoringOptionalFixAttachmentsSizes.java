/*
 * Recomputes the size property of each IssueAttachment from the byte size of its content blob,
 * working in batches. doUnit receives a progress message, the total attachment count and a
 * callback. Each call of the callback handles the next batch of up to count attachments inside its
 * own new transaction and returns how many it touched. The offset from is shared across calls, so
 * each batch continues where the previous one stopped.
 */
package jetbrains.youtrack.mailbox.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringOptionalFixAttachmentsSizes extends Refactoring {
  public RefactoringOptionalFixAttachmentsSizes() {
  }

  @Override
  public void apply(Entity t) {
    final Wrappers._int from = new Wrappers._int(0);
    doUnit("%d attachments processed Speed %1.1f attachment/sec. Estimated finish at %s", QueryOperations.getSize(QueryOperations.queryGetAll("IssueAttachment")), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(final Integer count) {
        final Wrappers._int processed = new Wrappers._int(0);

        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Example with count 100: the first call skips 0 and takes 100, leaving from at 100,
            // and the next call skips those 100. Once no attachments remain, the call touches none
            // and returns 0.
            Iterable<Entity> attachments = QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("IssueAttachment"), from.value), count);
            for (Entity attachment : Sequence.fromIterable(attachments)) {
              from.value++;
              processed.value++;
              PrimitiveAssociationSemantics.set(attachment, "size", ((long) PrimitiveAssociationSemantics.getBlobSize(attachment, "content")), Long.class);
            }
          }
        });

        return processed.value;
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(t, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), t);
  }
}
