package jetbrains.charisma.maintenance.checkUpdate;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.checkUpdate.Channel;
import standins.UpdateServerStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C13: the update check asks the update server stand-in the setting jetbrains.youtrack.updateUrl
 * points at. Nothing in the program starts the check (no schedule or page calls it), so it is run
 * from the test thread bound to the program's beans.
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
    Assert.assertEquals("en_US", updateServer.getLastParameters().get("lang"));
    checker.setRecentResult(UpdateCheckResult.available(channel.getBuild().getMessage(), channel.getBuild().getDate(), channel.getUrl()));
    Assert.assertTrue(checker.getRecentResult().getUpdateAvailable());
    Assert.assertEquals("Tracker 7.1 is out", checker.getRecentResult().getMessage());
    Assert.assertEquals("http://download.invalid/tracker", checker.getRecentResult().getDownloadUrl());
  }
}
