/*
 * Sets the allowAutoUpdate flag on every Workflow entity in one transaction, then records the
 * refactoring as applied. A workflow with no model gets true. One whose name lacks the
 * jetbrains-youtrack- prefix, or that has no supplied resource, gets false. Otherwise the supplied
 * archive is opened and its MPS file is compared byte for byte with the stored model content, and
 * a match sets true. An IOException from opening or reading an archive ends the whole block and is
 * logged, and the marker is left unsaved.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.IOException;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ext.SuppliedWorkflows;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class RefactoringSetAllowAutoUpdate extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringSetAllowAutoUpdate.class);

  public RefactoringSetAllowAutoUpdate() {
  }

  /**
   * Returns true until the application metadata lists this refactoring's name as applied.
   */
  public boolean shouldApply(Entity entity) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).refactoringApplied(this.getName(), entity);
  }

  public void apply(Entity entity) {
    try {
      _Txn.run(new _FunctionTypes._void_P0_E1<IOException>() {
        public void invoke() throws IOException {
          for (Entity workflow : Sequence.fromIterable(QueryOperations.queryGetAll("Workflow"))) {
            // Workflows without a model have nothing to compare against, so they are allowed to
            // update.
            if (EntityOperations.equals(AssociationSemantics.getToOne(workflow, "model"), null)) {
              PrimitiveAssociationSemantics.set(workflow, "allowAutoUpdate", true, Boolean.class);
              continue;
            }
            if (!(((String) PrimitiveAssociationSemantics.get(workflow, "name", String.class, null)).startsWith("jetbrains-youtrack-"))) {
              PrimitiveAssociationSemantics.set(workflow, "allowAutoUpdate", false, Boolean.class);
              continue;
            }
            Resource resource = SuppliedWorkflows.getResource(workflow);
            if (resource == null) {
              PrimitiveAssociationSemantics.set(workflow, "allowAutoUpdate", false, Boolean.class);
              continue;
            }
            File workflowFile = SuppliedWorkflows.getWorkflowFile(resource, (String) PrimitiveAssociationSemantics.get(workflow, "name", String.class, null));
            // The archive is closed in the finally block even when the lookup or the comparison
            // throws.
            ZipFile archive = new ZipFile(workflowFile);
            try {
              ZipArchiveEntry mpsFileEntry = WorkflowImpl.getMpsFileEntry(archive);
    
              // auto-update stays allowed only while the stored model is unchanged from the supplied one
              if (IOUtils.contentEquals(archive.getInputStream(mpsFileEntry), PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(workflow, "model"), "content"))) {
                // Only a match writes the flag here; a workflow whose model differs keeps whatever
                // value it already had.
                PrimitiveAssociationSemantics.set(workflow, "allowAutoUpdate", true, Boolean.class);
              }
            } finally {
              archive.close();
            }
          }
          ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringSetAllowAutoUpdate.this.getName(), entity);
        }
      });
    } catch (IOException e) {
      // Errors are only logged, so the caller sees no failure. Because the marker stays unsaved,
      // shouldApply still returns true for a later attempt.
      if (log.isErrorEnabled()) {
        log.error(
            "Failed to apply refactoring", e
        );
      }
    }
  }
}
