package jetbrains.charisma.maintenance.checkUpdate;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.checkUpdate.Channel;
import standins.UpdateServerStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;

/**
 * The update check asks the update server stand-in the setting jetbrains.youtrack.updateUrl
 * points at. Nothing in the program starts the check (no schedule or page calls it), so it is run
 * from the test thread bound to the program's beans; the pages that show its result (the update
 * status of /setUp and /settings) stop at their licence panel. The banner the signed-in pages show
 * is a file the administrator names, reread by its schedule.
 */
public class UpdateCheckerTest {
  private static UpdateServerStandIn updateServer;

  @BeforeClass
  public static void start() throws Exception {
    updateServer = new UpdateServerStandIn("<products><product name=\"Tracker\"><code>charisma</code>"
        + "<channel id=\"release\" name=\"Release\" status=\"release\" url=\"http://download.invalid/tracker\">"
        + "<build number=\"7600\" version=\"7.1\" date=\"20150101\"><message>Tracker 7.1 is out</message></build></channel></product></products>");
    updateServer.start(0);
    System.setProperty("jetbrains.youtrack.updateUrl", updateServer.getUrl() + "/update.xml");
    ProgramServer.startWithBeans();
  }

  @AfterClass
  public static void stop() {
    updateServer.stop();
  }

  /**
   * The check reports the licence's figures (users, projects, issues, expiry, free updates) to the
   * update server; with no licence the free-update end is missing and the check fails before it
   * asks. Behind that, the check's own client asks the stand-in for the product's newer release
   * build and the result is kept as the check keeps it (the admin menu that would show it is rendered
   * by no page).
   */
  /**
   * The administrator names the banner's file; signed-in pages show it above their content until
   * the user closes it (the page sends the banner's checksum); the scheduled reread brings an
   * edited file, which shows again.
   */
  @Test
  public void signedInPagesShowTheBannerUntilItIsClosed() throws Exception {
    File banner = File.createTempFile("banner", ".html");
    Files.write(banner.toPath(), "<div id=\"news\">Maintenance on Sunday</div>".getBytes("UTF-8"));
    HttpURLConnection reload = ProgramServer.get("/rest/user/banner/reload?path=" + banner.getPath(), ProgramServer.ROOT);
    reload.setRequestMethod("POST");
    Assert.assertEquals(200, reload.getResponseCode());
    Browser root = Browser.signIn("root", "root");
    Assert.assertTrue(root.open("/projects").contains("Maintenance on Sunday"));
    CRC32 crc = new CRC32();
    crc.update(Files.readAllBytes(banner.toPath()));
    Assert.assertEquals(200, root.post("/rest/user/banner?checksum=" + crc.getValue(), "").getResponseCode());
    Assert.assertFalse(root.open("/projects").contains("Maintenance on Sunday"));

    Files.write(banner.toPath(), "<div id=\"news\">Maintenance moved to Monday</div>".getBytes("UTF-8"));
    ((Scheduler) ServiceLocator.getBean("quartzScheduler")).triggerJob("updateBanner.updateBanner", Scheduler.DEFAULT_GROUP);
    String page = "";
    for (long deadline = System.currentTimeMillis() + 10000; !page.contains("Monday") && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
      page = root.open("/projects");
    }
    Assert.assertTrue(page.contains("Maintenance moved to Monday"));
    banner.delete();
  }

  @Test
  public void theCheckStopsAtTheLicenceAndItsClientFindsTheNewerBuild() throws Exception {
    UpdateChecker checker = (UpdateChecker) ServiceLocator.getBean("updateChecker");
    checker.checkForUpdate();
    for (long deadline = System.currentTimeMillis() + 10000; checker.isChecking() && System.currentTimeMillis() < deadline; ) {
      Thread.sleep(100);
    }
    Assert.assertFalse(checker.getRecentResult().getSuccess());
    Assert.assertEquals("Update info is not available", checker.getRecentResult().getMessage());
    Assert.assertNull(updateServer.getLastParameters());

    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("lang", "en_US");
    Channel channel = checker.getUpdateRest().getNewerBuild(checker.getProductCode(), checker.getChannelStatus(), "7561", parameters);
    Assert.assertNull(checker.getUpdateRest().getNewerBuild(checker.getProductCode(), checker.getChannelStatus(), "7600", parameters));
    Assert.assertNotNull(checker.getUpdateRest().getNewerBuild(checker.getProductCode(), checker.getChannelStatus(), "7599.3", parameters));
    Assert.assertEquals("en_US", updateServer.getLastParameters().get("lang"));
    checker.setRecentResult(UpdateCheckResult.available(channel.getBuild().getMessage(), channel.getBuild().getDate(), channel.getUrl()));
    Assert.assertTrue(checker.getRecentResult().getUpdateAvailable());
    Assert.assertEquals("Tracker 7.1 is out", checker.getRecentResult().getMessage());
    Assert.assertEquals("http://download.invalid/tracker", checker.getRecentResult().getDownloadUrl());
  }
}
