/*
 * Finds IssueAttachment entities whose stored size is 0 and sets that size from the length of
 * their content blob. Work runs in doUnit batches, then the refactoring is recorded as applied and
 * the transient session is flushed.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixAttachmentsWithBadSize extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixAttachmentsWithBadSize.class);

  public void apply(Entity applicationMetaData) {
    // Read 'content' to the InputStream and write it, for try to fix attachments of wrong sizes

    final Wrappers._int realZeroSizeAttaches = new Wrappers._int(0);

    doUnit("Processed %d attachments", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Attachments given a non-zero size no longer match the query, so only the real zero-size
        // ones have to be skipped. Example: if 3 of the first 100 are truly empty, the next batch
        // skips 3.
        List<Entity> attachments = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "IssueAttachment", new PropertyEqual("size", 0l)), realZeroSizeAttaches.value), count)).toListSequence();
        for (Entity attach : ListSequence.fromList(attachments)) {
          try {
            // A null blob leaves size at 0, so the attachment is counted below as really empty.
            InputStream content = PrimitiveAssociationSemantics.getBlob(attach, "content");
            if (content != null) {
              // The whole blob is read into memory to measure its length in bytes.
              PrimitiveAssociationSemantics.set(attach, "size", IOUtils.toByteArray(content).length, Long.class);
              if (log.isInfoEnabled()) {
                log.info("Attach with zero size found");
              }
            }
            // Read back after the possible update, so an empty blob (length 0) is also counted
            // here.
            if ((Long) PrimitiveAssociationSemantics.get(attach, "size", Long.class, null) == 0) {
              realZeroSizeAttaches.value++;
            }
          } catch (IOException ex) {
            if (log.isWarnEnabled()) {
              log.warn("Cn't read blob content " + attach.getId().toString(), ex);
            }
          }
        }

        // Returns the batch size, not the number fixed, so doUnit gets a count of attachments
        // looked at.
        return QueryOperations.getSize(attachments);
      }
    });
    // save refactoring name
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    // Flushes the applied-refactoring marker together with the last batch of size updates.
    DnqUtils.getCurrentTransientSession().flush();
  }
}
