/*
 * Checks how a workflow package zip becomes a stored workflow with a model and rules, and how that
 * workflow is written back as a zip. zip builds a package in a fresh temporary directory and names
 * it after the workflow. readAndAbort feeds packages in order to WorkflowImpl.update as the system
 * user, runs a check in the same session and then aborts it. rules flattens the stored rules so
 * they can be compared. Nothing from readAndAbort is committed, so each test starts without its
 * workflow.
 */
package jetbrains.youtrack.workflow.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.user.SystemUserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

/**
 * A workflow package (zip of a model, rule scripts and their descriptions) read by the
 * program's reader (as the system user, which needs no licence seat), its rules listed, and the
 * package written back for download.
 */
public class WorkflowPackageTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // stored changes fire rules that need the root user, who cannot exist without a licence
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
  }

  @Test
  public void packageIsReadListedAndWrittenBack() throws Exception {
    // A HashMap leaves the zip's entry order unspecified. The assertions compare maps by content,
    // so the order does not matter.
    Map<String, String> entries = new HashMap<String, String>();
    entries.put("flow.mps", "<model/>");
    // The plus in a file name becomes a space in the rule name, and this script's CRLF comes back
    // as LF both in the stored rule and in the download.
    entries.put("set+state.js", "var rule = 1;\r\n");
    entries.put("set+state.html", "<p>sets the state</p>");
    entries.put("notify.js", "var rule = 2;");
    // This entry is neither model, script nor description. It is dropped, and it is absent from
    // the expected download.
    entries.put("readme.txt", "not part of a workflow");
    // The download target is created outside the session, so it can still be read after the
    // session is aborted.
    final File download = Files.createTempFile("flow", ".zip").toFile();
    Map<String, String> rules = readAndAbort(new _FunctionTypes._return_P0_E0<Map<String, String>>() {
      public Map<String, String> invoke() {
        Entity workflow = WorkflowImpl.find("flow");
        Assert.assertFalse(PrimitiveAssociationSemantics.get(workflow, "readOnly", Boolean.class, false));
        Assert.assertEquals("flow.mps", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(workflow, "model"), "name", String.class, null));
        // The zip is written inside the check because the workflow exists only in the session that
        // is aborted afterwards. The IOException is wrapped because invoke declares none.
        try {
          ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).zip(download, workflow);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        return rules(workflow);
      }
    }, zip("flow", entries));
    Map<String, String> expected = new TreeMap<String, String>();
    // Script and description are joined by a bar. notify has no html entry, so its description
    // reads as null.
    expected.put("notify", "var rule = 2;|null");
    expected.put("set state", "var rule = 1;\n|<p>sets the state</p>");
    Assert.assertEquals(expected, rules);

    Map<String, String> downloaded = new TreeMap<String, String>();
    // The written zip is read back entry by entry. readme.txt is absent from it, and the CRLF is
    // now LF.
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(download))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        downloaded.put(entry.getName(), IOUtils.toString(in, "UTF-8"));
      }
    }
    Map<String, String> expectedDownload = new TreeMap<String, String>();
    expectedDownload.put("flow.mps", "<model/>");
    expectedDownload.put("set+state.js", "var rule = 1;\n");
    expectedDownload.put("set+state.html", "<p>sets the state</p>");
    expectedDownload.put("notify.js", "var rule = 2;");
    Assert.assertEquals(expectedDownload, downloaded);
  }

  /**
   * A new version of a package drops the rules it no longer holds and the descriptions it lost; a
   * package without a model keeps the workflow's model.
   */
  @Test
  public void updateReplacesRules() throws Exception {
    Map<String, String> entries = new HashMap<String, String>();
    entries.put("next.mps", "<model/>");
    entries.put("a.js", "a");
    entries.put("a.html", "about a");
    entries.put("b.js", "b");
    // Both packages are called next.zip, each in its own directory, so the second one updates the
    // workflow the first one created.
    File first = zip("next", entries);
    // The second version has no model. It drops b and a's description, changes a to a2 and adds c.
    entries.clear();
    entries.put("a.js", "a2");
    entries.put("c.js", "c");
    Map<String, String> rules = readAndAbort(new _FunctionTypes._return_P0_E0<Map<String, String>>() {
      public Map<String, String> invoke() {
        Entity workflow = WorkflowImpl.find("next");
        // The model name still comes from the first version, since the second has no .mps entry.
        Assert.assertEquals("next.mps", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(workflow, "model"), "name", String.class, null));
        return rules(workflow);
      }
    }, first, zip("next", entries));
    Map<String, String> expected = new TreeMap<String, String>();
    // a lost its html in the second version, so its description is null, and b is gone.
    expected.put("a", "a2|null");
    expected.put("c", "c|null");
    Assert.assertEquals(expected, rules);
  }

  /**
   * A package with an empty rule script is refused when stored, before any script is run.
   */
  @Test
  public void emptyScriptIsRefused() throws Exception {
    Map<String, String> entries = new HashMap<String, String>();
    entries.put("empty.mps", "<model/>");
    entries.put("a.js", "");
    try {
      // The package is installed through SuppliedWorkflows rather than readAndAbort. The refusal
      // is expected as ConstraintsValidationException.
      SuppliedWorkflows.installWorkflow(new FileSystemResource(zip("empty", entries)), true);
      Assert.fail();
    } catch (ConstraintsValidationException expected) {
      // refused
    }
  }

  /**
   * Reads the packages in turn as the program's installer does (as the system user), gives what
   * the check finds and drops the session: storing the rules would load their scripts, and these
   * make no rule.
   */
  private static <T> T readAndAbort(_FunctionTypes._return_P0_E0<T> check, final File... packages) throws Exception {
    // The finally always aborts the session, whether update or the check throws. The check's
    // return value is the only thing that survives it.
    TransientStoreSession session = DnqUtils.beginTransientSession("workflowPackage");
    try {
      SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
        public void invoke() throws Exception {
          // Packages are applied in argument order, so a later one updates what an earlier one
          // stored under the same base name.
          for (File file : packages) {
            ZipFile zip = new ZipFile(file);
            try {
              // The workflow name is the file's base name, so next.zip gives next.
              WorkflowImpl.update(FilenameUtils.getBaseName(file.getName()), zip);
            } finally {
              // The zip file is closed even when update throws.
              zip.close();
            }
          }
        }
      });
      // The check runs after asSystem returns but before the abort, so it still sees the
      // uncommitted workflow.
      return check.invoke();
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static File zip(String name, Map<String, String> entries) throws Exception {
    // A new temporary directory for each call lets two packages have the same file name, and so
    // the same workflow name.
    File zip = new File(Files.createTempDirectory("workflow").toFile(), name + ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        out.putNextEntry(new ZipEntry(entry.getKey()));
        // Values are written as UTF-8, and an empty value gives an empty entry.
        out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
    return zip;
  }

  /**
   * Rule name to "script|description".
   */
  private static Map<String, String> rules(Entity workflow) {
    Map<String, String> rules = new TreeMap<String, String>();
    for (Entity rule : AssociationSemantics.getToMany(workflow, "rules")) {
      // A rule without html gets the text null after the bar, because string concatenation writes
      // a null blob that way.
      rules.put(PrimitiveAssociationSemantics.get(rule, "name", String.class, null), PrimitiveAssociationSemantics.getBlobAsString(rule, "script") + "|" + PrimitiveAssociationSemantics.getBlobAsString(rule, "html"));
    }
    return rules;
  }
}
