package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jetbrains.charisma.persistence.user.SystemUserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class SuppliedWorkflows {
  public static final String AUTO_ATTACH_SUFFIX = "_autoAttached";
  public static final String NAME_PREFIX = "acme-tracker-";

  private SuppliedWorkflows() {
  }

  public static void installWorkflow(final Resource resource, final boolean reinstall) throws Exception {

    // Worked example: "issueFlow_autoAttached.zip" has the base name "issueFlow_autoAttached".
    // That gives the workflow name "issueFlow" with autoAttach true.
    final Wrappers._T<String> workflowName = new Wrappers._T<String>(FilenameUtils.getBaseName(resource.getFilename()));

    final File workflowFile = getWorkflowFile(resource, workflowName.value);

    final boolean autoAttach = workflowName.value.endsWith(AUTO_ATTACH_SUFFIX);
    if (autoAttach) {
      // indexOf finds the first occurrence, so everything from the first suffix onward is removed.
      workflowName.value = workflowName.value.substring(0, workflowName.value.indexOf(AUTO_ATTACH_SUFFIX));
    }
    _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
      public void invoke() throws Exception {
        doInstall(workflowName.value, reinstall, workflowFile, autoAttach);
      }
    });
  }

  public static File getWorkflowFile(Resource resource, String workflowName) throws IOException, FileNotFoundException {
    File workflowFile;
    // A resource already on disk is used in place. Any other kind, such as a jar entry, must be
    // copied out, because ZipFile needs a File.
    if ("file".equals(resource.getURL().getProtocol())) {
      workflowFile = resource.getFile();
    } else {
      // copy supplied workflow to temp file
      workflowFile = File.createTempFile(workflowName, null);
      FileOutputStream out = new FileOutputStream(workflowFile);
      IOUtils.copy(resource.getInputStream(), out);
      out.close();
    }
    return workflowFile;
  }

  private static void doInstall(final String workflowName, final boolean reinstall, File workflowFile, final boolean autoAttach) throws Exception {
    final Wrappers._T<Entity> workflow = new Wrappers._T<Entity>(WorkflowImpl.find(workflowName));
    // isNew is tested first, so the getters in the condition never run on a missing workflow.
    final boolean isNew = EntityOperations.equals(workflow.value, null);
    // Existing workflows are updated only on reinstall, when allowAutoUpdate is true, or when they
    // have no "model" link.
    if (isNew || reinstall ||
        ((Boolean) PrimitiveAssociationSemantics.get(workflow.value, "allowAutoUpdate", Boolean.class, null) || EntityOperations.equals(AssociationSemantics.getToOne(workflow.value, "model"), null))) {
      final ZipFile archive = new ZipFile(workflowFile);
      try {
        // update workflow persistent wrapper
        SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
          public void invoke() throws Exception {
            try {
              workflow.value = WorkflowImpl.update(workflowName, archive);

              // autoAttach is written only for new or reinstalled workflows. An automatic update
              // keeps the current setting.
              if (isNew || reinstall) {
                PrimitiveAssociationSemantics.set(workflow.value, "autoAttach", autoAttach, Boolean.class);
              }
              // allowAutoUpdate is set to true after every install, so later startups update this
              // workflow again.
              PrimitiveAssociationSemantics.set(workflow.value, "allowAutoUpdate", true, Boolean.class);
            } catch (Exception ex) {
              throw ex;
            }
          }
        });
      } finally {
        // The archive is closed even if the update throws.
        archive.close();
      }
    }
  }

  /**
   * Any failure is wrapped in a RuntimeException. Because the loop sits inside the try, the first
   * failing archive stops the remaining installs.
   */
  public static void install(boolean reinstall) {
    try {
      for (Resource resource : Sequence.fromIterable(getResources())) {
        installWorkflow(resource, reinstall);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private static Iterable<Resource> getResources() throws IOException {
    return Sequence.fromArray(ServiceLocator.getResources("classpath*:workflow/*.zip"));
  }

  /**
   * Returns the first bundled archive whose name, with the suffix removed, equals the entity's
   * "name". isSuppliedAndUnmodified treats a null result as not supplied.
   */
  public static Resource getResource(final Entity w) {
    try {
      return Sequence.fromIterable(getResources()).findFirst(new IWhereFilter<Resource>() {
        public boolean accept(Resource it) {
          String workflowName = FilenameUtils.getBaseName(it.getFilename());
          boolean autoAttach = workflowName.endsWith(AUTO_ATTACH_SUFFIX);
          if (autoAttach) {
            workflowName = workflowName.substring(0, workflowName.indexOf(AUTO_ATTACH_SUFFIX));
          }

          return nullSafeEquals(workflowName, (String) PrimitiveAssociationSemantics.get(w, "name", String.class, null));
        }
      });
    } catch (IOException e) {
      throw new RuntimeException();
    }
  }

  public static boolean isSuppliedAndUnmodified(Entity w, ZipFile newArchive) throws IOException {
    final Resource resource = getResource(w);
    if(resource == null) {
      return false;
    }
    // The unstripped base name is used here, and only as the prefix of a temporary file.
    final String workflowName = FilenameUtils.getBaseName(resource.getFilename());
    final File suppliedWorkflowFile = SuppliedWorkflows.getWorkflowFile(resource, workflowName);

    final ZipFile suppliedWorkflowArchive = new ZipFile(suppliedWorkflowFile);
    final ZipArchiveEntry suppliedMpsFile = WorkflowImpl.getMpsFileEntry(suppliedWorkflowArchive);
    final ZipArchiveEntry newMpsFile = WorkflowImpl.getMpsFileEntry(newArchive);

    // Only the model entries returned by getMpsFileEntry are compared. Other entries in the
    // archives do not affect the result.
    return IOUtils.contentEquals(suppliedWorkflowArchive.getInputStream(suppliedMpsFile), newArchive.getInputStream(newMpsFile));
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    // Two nulls count as equal. A null compared with a non-null value is unequal.
    return (first != null ? first.equals(second) : first == second);
  }
}
