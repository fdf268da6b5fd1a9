/*
 * Starts the program once for the class, stores project JB with three issues and a second user,
 * then checks work the program does in the background: text indexing, rules and listeners on issue
 * changes, time-tracking totals, scheduled backups and the usable-space check. Each test acts
 * through HTTP or the store and then waits for the asynchronous effect by re-reading it with up to
 * 100 sleeps of 100 ms, so a missing effect fails after about ten seconds instead of hanging. All
 * tests share the one started program and its data, and each test changes a different issue.
 */
package jetbrains.charisma.persistent;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestClient;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.BackupBean;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodProjectCustomFieldImpl;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;

/**
 * The jobs the started program runs on its own, on input made over HTTP: project
 * JB (issues JB-1..JB-3) is stored raw, with a period field "Spent time"; "dave" is a user stored
 * as setup stores root (imported, then unbanned, with a password). Results are read back over
 * HTTP, or from the store where the program shows them nowhere else.
 */
public class BackgroundJobsTest {
  /**
   * The REST answers begin with this declaration, so whole bodies are compared as this prefix plus
   * the element, e.g. XML + "<issueCompacts/>" for an empty search.
   */
  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
  /**
   * Client with root's credentials, created once at the end of start() and used by every test and
   * by poll.
   */
  private static RestClient root;

  @BeforeClass
  public static void start() throws Exception {
    // The server and its beans must be up first, since the store and every ServiceLocator bean
    // used below come from it.
    ProgramServer.startWithBeans();
    // The summaries are stored in this order, which gives JB-1, JB-2 and JB-3 as the tests use
    // them.
    RawIssues.store("Jobs", "JB", "Crash on start", "Slow start", "Lost settings");
    // Runs after the project is stored, because the period field is attached to project JB, found
    // here by its short name.
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity dave = UserImpl.constructor("dave", true);
        // The password is stored hashed as "dave", which matches the Basic credentials dave:dave
        // used in issueChangeRunsTheRulesAndListeners.
        PrimitiveAssociationSemantics.setHashed(dave, "password", "dave");
        // The prototype takes the program's period field type bean, which is what lets "Spent
        // time" hold a duration such as 2h.
        Entity prototype = CustomFieldPrototypeImpl.constructor("Spent time", (CustomFieldType) ServiceLocator.getBean("periodFieldType"));
        PeriodProjectCustomFieldImpl.constructor(ProjectImpl.findProject("JB"), prototype);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clears the banned flag in a separate ordinary transaction after the raw store, so that
        // dave's own requests are accepted.
        PrimitiveAssociationSemantics.set(UserImpl.findUser("dave"), "banned", false, Boolean.class);
      }
    });
    root = RestClient.basic(ProgramServer.ROOT);
  }

  /**
   * Re-fetches path until the answer contains expected or 100 retries 100 ms apart are used up,
   * and returns the last answer either way; callers assert on it, so a timeout shows as a failed
   * assertion carrying the body.
   */
  private static String poll(String path, String expected) throws Exception {
    String answer = root.get(path);
    for (int i = 0; i < 100 && !(answer.contains(expected)); i++) {
      Thread.sleep(100);
      answer = root.get(path);
    }
    return answer;
  }

  /**
   * An issue's new summary is indexed in the background and found by a text search.
   */
  @Test
  public void changedIssueIsFoundByTextSearch() throws Exception {
    // Nothing matches before the change, so a later hit can only come from the new summary.
    Assert.assertEquals(XML + "<issueCompacts/>", root.get("/rest/issue?filter=zebrafish"));
    // The search right after this may still be empty, because the new summary is indexed in the
    // background.
    root.call("POST", "/rest/issue/JB-1?summary=" + RestClient.enc("Zebrafish crash on start"), null, null);
    Assert.assertEquals(200, root.status);
    // Waits for any issue element, then requires JB-1 and no JB-2, so only the changed issue
    // matches.
    String found = poll("/rest/issue?filter=zebrafish", "<issue id=");
    Assert.assertTrue(found, found.contains("<issue id=\"JB-1\"") && !(found.contains("JB-2")));
  }

  /**
   * A comment by dave (not the reporter) makes him a watcher, and his change stamps the issue
   * as updated by him.
   */
  @Test
  public void issueChangeRunsTheRulesAndListeners() throws Exception {
    // dave's client sends "dave:dave" Base64-encoded as the Basic header, the login and password
    // set in start().
    RestClient dave = RestClient.basic("Basic " + Base64.getEncoder().encodeToString("dave:dave".getBytes("UTF-8")));
    // Starts from no watchers, so any watcher seen afterwards was added by the comment.
    Assert.assertEquals(XML + "<watchers/>", root.get("/rest/issue/JB-3/watcher"));
    // The comment goes through the execute endpoint as dave, which is the request the watcher rule
    // reacts to.
    dave.call("POST", "/rest/issue/JB-3/execute?comment=" + RestClient.enc("Happens to me too"), null, null);
    Assert.assertEquals(200, dave.status);
    Assert.assertTrue(root.get("/rest/issue/JB-3/watcher").contains("<user login=\"dave\""));
    dave.call("POST", "/rest/issue/JB-3?summary=" + RestClient.enc("Lost settings after update"), null, null);
    // updaterName must be dave, not root, showing the change was stamped with the user of this
    // request.
    Assert.assertTrue(root.get("/rest/issue/JB-3").contains("name=\"updaterName\"><value>dave</value>"));
  }

  /**
   * With time tracking on and "Spent time" as its field, work items added to an issue are
   * summed up in the issue's spent time (30 + 90 minutes).
   */
  @Test
  public void workItemsAddUpInTheSpentTime() throws Exception {
    // Enables time tracking for JB with "Spent time" as its field; this has to come before the
    // work items are imported.
    root.call("PUT", "/rest/admin/project/JB/timetracking", "application/xml", "<settings enabled='true'><spentTime name='Spent time'/></settings>".getBytes("UTF-8"));
    Assert.assertEquals(200, root.status);
    // Two work items of 30 and 90 minutes by root for JB-2, imported in one request with the same
    // date value.
    root.call("PUT", "/rest/import/issue/JB-2/workitems", "application/xml", ("<workItems>" +
      "<workItem><date>1579046400000</date><duration>30</duration><author login='root'/></workItem>" +
      "<workItem><date>1579046400000</date><duration>90</duration><author login='root'/></workItem></workItems>").getBytes("UTF-8"));
    Assert.assertEquals(200, root.status);
    // The 120 minutes in total are shown in the field as "2h".
    Assert.assertTrue(root.get("/rest/issue/JB-2").contains("name=\"Spent time\"><value>2h</value>"));
  }

  /**
   * With backups on and a cron of every two seconds, the program's schedule makes a
   * backup; the backup page lists it and /BackupFile downloads it. The database export page is for
   * hosted installations only.
   */
  @Test
  public void scheduledBackupIsListedAndDownloaded() throws Exception {
    // A fresh empty folder, so any file appearing in it is the backup made by this test's
    // schedule.
    final File location = Files.createTempDirectory("backups").toFile();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The config is a persistent entity bean; its persistent class instance below supplies the
        // methods that take the entity as an argument.
        Entity config = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        DatabaseBackupConfigImpl impl = (DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(config, "DatabaseBackupConfig");
        PrimitiveAssociationSemantics.set(config, "backupLocation", location.getAbsolutePath(), String.class);
        PrimitiveAssociationSemantics.set(config, "isOn", true, Boolean.class);
        ((BackupBean) ServiceLocator.getBean("backupBean")).setBackupPath(impl.getBackupDirectoryAbsolutePath(config));
        // as saving the backup settings does
        impl.setCronExpression("0/2 * * * * ?", config);
        // Applies the stored cron to the scheduler; "0/2 * * * * ?" fires at every even second.
        impl.rescheduleBackup(config);
      }
    });
    // Waits up to about ten seconds for the first file in the backup folder.
    for (int i = 0; i < 100 && location.list().length == 0; i++) {
      Thread.sleep(100);
    }
    String[] backups = location.list();
    // the page shows the backup's progress until it is done
    String page = root.get("/databaseBackup", "text/html");
    // Re-reads the page until it names the backup file, because the page shows progress while the
    // backup is still being written.
    for (int i = 0; i < 100 && !(page.contains(backups[0])); i++) {
      Thread.sleep(100);
      page = root.get("/databaseBackup", "text/html");
    }
    Assert.assertTrue(page.contains(backups[0]));
    // Downloads the listed file by its name with root's credentials.
    HttpURLConnection download = ProgramServer.get("/BackupFile/" + backups[0], ProgramServer.ROOT);
    Assert.assertEquals(200, download.getResponseCode());
    // Opening the stream as gzip reads its header, and a read of at least one byte shows the
    // archive has content.
    GZIPInputStream archive = new GZIPInputStream(download.getInputStream());
    Assert.assertTrue(archive.read() >= 0);
    archive.close();
    // The database export page answers 403 even for root.
    Assert.assertEquals(403, ProgramServer.get("/databaseExport", ProgramServer.ROOT).getResponseCode());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Turns backups off again so the two-second schedule stops making backups while the rest
        // of the program's tests run.
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("databaseBackupConfig"), "isOn", false, Boolean.class);
      }
    });
  }

  /**
   * The usable-space check, run by the program's scheduler, records a reading of the store's
   * disk.
   */
  @Test
  public void usableSpaceIsMeasured() throws Exception {
    // Counts the readings before the job runs, so the new reading shows as a larger count.
    final long before = readings();
    ((Scheduler) ServiceLocator.getBean("quartzScheduler")).triggerJob("AdministrativeTasks.VerifyUsableSpace", Scheduler.DEFAULT_GROUP);
    // Waits up to about ten seconds for the triggered job to add a reading.
    for (int i = 0; i < 100 && readings() == before; i++) {
      Thread.sleep(100);
    }
    Assert.assertTrue(readings() > before);
  }

  /**
   * Counts all FreeDiskSpaceMeterage entities in a read transaction and unboxes the Long that
   * _Txn.eval returns.
   */
  private static long readings() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        return (long) QueryOperations.getSize(QueryOperations.queryGetAll("FreeDiskSpaceMeterage"));
      }
    }).longValue();
  }
}
