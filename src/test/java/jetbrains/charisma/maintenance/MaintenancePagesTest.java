package jetbrains.charisma.maintenance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP, root signs in and works the maintenance pages; jane (unbanned,
 * stored as an imported user) holds no administration permission and is refused each of them.
 */
public class MaintenancePagesTest {
  private static final String[] PAGES = {"/databaseBackup", "/textIndex", "/statistics", "/telemetry", "/featureFlags", "/advancedSettings",
      "/entityBrowser", "/eventBrowser", "/historyWatcher", "/secretNotificationSender", "/secretRefactoringPage", "/searchDebug", "/sslManagement"};

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserImpl.constructor("jane", true);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(UserImpl.findUser("jane"), "banned", false, Boolean.class);
        PrimitiveAssociationSemantics.setHashed(UserImpl.findUser("jane"), "password", "jane");
      }
    });
  }

  /**
   * Backups are switched on, one is made now and listed, and downloaded; the schedule is
   * changed through the settings dialog.
   */
  @Test
  public void backupIsMadeListedDownloadedAndScheduled() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/databaseBackup");
    root.event("SmartAdmin.DatabaseBackup.enableDatabaseBackup:click", "SmartAdmin.DatabaseBackup.enableDatabaseBackup", "true");
    root.event("SmartAdmin.DatabaseBackup.BackupSettings.backupNow:click");
    Matcher file = Pattern.compile("href=\"(/backupFile/[^\"]+)\"").matcher("");
    for (int i = 0; i < 100 && !file.find(); i++) {
      Thread.sleep(100);
      file = Pattern.compile("href=\"(/backupFile/[^\"]+)\"").matcher(root.open("/databaseBackup"));
    }
    HttpURLConnection download = root.get(file.group(1));
    Assert.assertEquals(200, download.getResponseCode());
    byte[] archive = bytes(download.getInputStream());
    Assert.assertTrue(archive.length > 0 && (archive[0] & 0xff) == 0x1f && (archive[1] & 0xff) == 0x8b);

    String dialog = "SmartAdmin.DatabaseBackup.BackupSettings.BackupSettingsDialog";
    root.event("SmartAdmin.DatabaseBackup.BackupSettings.changeBackupSettings:click");
    root.event(dialog + ":methodCall_save", dialog + ".cronExpression", "0 30 2 * * ?", dialog + ".lastNBackups", "3");
    assertContains(root.open("/databaseBackup"), "0 30 2 * * ?");
  }

  /**
   * The export page is for installations hosted by the maker only; on one it makes an
   * export archive.
   */
  @Test
  public void databaseExportIsForHostedInstallations() throws Exception {
    Browser root = Browser.signIn("root", "root");
    Assert.assertEquals(403, root.get("/databaseExport").getResponseCode());
    System.setProperty("jetbrains.youtrack.hosted", "true");
    try {
      root.open("/databaseExport");
      root.event("SmartAdmin.DatabaseExport.createDatabaseBackup:click");
      String page = "";
      for (int i = 0; i < 100 && !page.contains("/backupFile/"); i++) {
        Thread.sleep(100);
        page = root.open("/databaseExport");
      }
      assertContains(page, "/backupFile/");
    } finally {
      System.clearProperty("jetbrains.youtrack.hosted");
    }
  }

  /**
   * A language is added to the text index on its page and the index rebuilt with it.
   */
  @Test
  public void textIndexTakesALanguage() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/textIndex");
    root.event("SmartAdmin.TextIndex:methodCall_apply", "SmartAdmin.TextIndex.German", "true");
    Assert.assertTrue(Pattern.compile("cn=\"SmartAdmin.TextIndex.German\"[^>]*checked=\"checked\"").matcher(root.open("/textIndex")).find());
  }

  /**
   * The statistics and telemetry pages, the job queues page and the statistics REST API.
   */
  @Test
  public void statisticsAndTelemetryAreShown() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/statistics");
    assertContains(root.event("SmartAdmin.Statistics.refreshScreen:click"), "SmartAdmin.Statistics.statisticPanel");
    String telemetry = root.open("/telemetry?jetbrains.youtrack.nerdyTelemetry=1");
    Matcher jobs = Pattern.compile("href=\"(/nerdyTelemetryJobs/[^\"]+)\"").matcher(telemetry);
    Assert.assertTrue(telemetry, jobs.find());
    assertContains(root.open(jobs.group(1)), "<title>Jobs");
    assertContains(rest(root, "/rest/admin/statistics/telemetry"), "<telemetry");
    // a second session of root's: the sessions are counted, not the users
    Browser.signIn("root", "root");
    assertContains(rest(root, "/rest/admin/statistics/telemetry"), " sessions=\"" + ((SessionManager) ServiceLocator.getBean("sessionManager")).getSessionsCount() + "\"");
    Assert.assertEquals(200, root.get("/rest/admin/statistics/browserUsage").getResponseCode());
  }

  /**
   * A feature flag is switched on for a group; the database's file collection is turned
   * off and on again on the advanced settings page and suspended through the REST API.
   */
  @Test
  public void featureFlagAndAdvancedSettingsAreChanged() throws Exception {
    Browser root = Browser.signIn("root", "root");
    Matcher line = Pattern.compile("tp2=\"([^\"]*CustomShortcutsFeatureFlag[^\"]*)\"").matcher(root.open("/featureFlags"));
    Assert.assertTrue(line.find());
    String flag = "SmartAdmin.FeatureFlags.line_" + line.group(1);
    assertContains(root.event(flag + ".userGroup:change", flag + ".userGroup", id("New Users")), ">New Users</a>");

    root.open("/advancedSettings");
    assertContains(root.event("SmartAdmin.AdvancedSettings.turnOff:click"), "SmartAdmin.AdvancedSettings.turnOn");
    assertContains(root.event("SmartAdmin.AdvancedSettings.turnOn:click"), "SmartAdmin.AdvancedSettings.turnOff");
    HttpURLConnection suspend = ProgramServer.get("/rest/admin/setup/gc/suspendFilesDelete", ProgramServer.ROOT);
    suspend.setRequestMethod("POST");
    Assert.assertEquals(200, suspend.getResponseCode());
    HttpURLConnection resume = ProgramServer.get("/rest/admin/setup/gc/resumeFilesDelete", ProgramServer.ROOT);
    resume.setRequestMethod("POST");
    Assert.assertEquals(200, resume.getResponseCode());
  }

  /**
   * The debug pages render for root and are refused to jane; the event browser and the
   * search debugger run a search.
   */
  @Test
  public void debugPagesRenderForTheAdministratorOnly() throws Exception {
    Browser root = Browser.signIn("root", "root");
    for (String page : PAGES) {
      root.open(page);
    }
    root.open("/eventBrowser");
    assertContains(root.event("SmartAdmin.EventBrowser.find:click"), "Found 0 event(s)");
    root.open("/searchDebug");
    assertContains(root.event("SmartAdmin.SearchDebug.go:click", "SmartAdmin.SearchDebug.query", "for: me"), "<tr><td>build query</td>");
    Browser jane = Browser.signIn("jane", "jane");
    for (String page : PAGES) {
      Assert.assertEquals(page, 403, jane.get(page).getResponseCode());
    }
  }

  /**
   * A trusted certificate is added from its text on the SSL page, listed, and deleted.
   */
  @Test
  public void trustedCertificateIsAddedListedAndDeleted() throws Exception {
    File folder = Files.createTempDirectory("ssl").toFile();
    keytool(folder, "-genkeypair", "-keystore", "web.p12", "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "web", "-dname", "CN=web.example", "-keyalg", "RSA", "-keysize", "2048");
    keytool(folder, "-exportcert", "-rfc", "-keystore", "web.p12", "-storepass", "secret", "-alias", "web", "-file", "web.pem");
    String pem = new String(Files.readAllBytes(new File(folder, "web.pem").toPath()), "UTF-8");

    Browser root = Browser.signIn("root", "root");
    root.open("/sslManagement");
    root.event("SmartAdmin.SslManagement.addCert:click");
    String dialog = "SmartAdmin.SslManagement.certDialog";
    root.event(dialog + ":methodCall_save", dialog + ".certAlias", "web", dialog + ".fromFile", "false", dialog + ".certString", pem);
    String page = root.open("/sslManagement");
    Matcher entry = Pattern.compile("cn=\"SmartAdmin\\.SslManagement\\.certs\\.renameLink\" p0=\"([^\"]+)\"[^>]*>([^<]*)<").matcher(page);
    Assert.assertTrue(page, entry.find());
    assertContains(entry.group(2), "web");
    root.event("SmartAdmin.SslManagement.certs.renameLink:click", "__COMPONENT_PARAMS__", entry.group(1));
    root.event("SmartAdmin.SslManagement.editStorageEntryDialog.deleteEntry:click");
    Assert.assertFalse(root.open("/sslManagement").contains("SmartAdmin.SslManagement.certs.renameLink\" p0=\"" + entry.group(1)));
  }

  private static void keytool(File folder, String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    Assert.assertEquals(0, new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start().waitFor());
  }

  private static String id(final String group) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return jetbrains.charisma.persistence.security.UserGroupImpl.findUserGroup(group).getId().toString();
      }
    });
  }

  private static void assertContains(String text, String part) {
    Assert.assertTrue(text, text.contains(part));
  }

  private static String rest(Browser browser, String path) throws Exception {
    HttpURLConnection connection = browser.get(path);
    Assert.assertEquals(path, 200, connection.getResponseCode());
    return new String(bytes(connection.getInputStream()), "UTF-8");
  }

  private static byte[] bytes(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
