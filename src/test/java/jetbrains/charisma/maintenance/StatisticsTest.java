/*
 * Tests the browser usage report, the job queues page component and MaintenanceUtil's number
 * formatting. These tests build the page components directly instead of going through HTTP. The
 * first test writes into a transient session and aborts it in finally, so the user agents it
 * records never reach the database or any other test. The chart URL is taken apart the way the
 * report builds it: comma-separated values follow &chd=t:, pipe-separated labels follow &chl=, and
 * values and labels are paired by position.
 */
package jetbrains.charisma.maintenance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statistics page's browser usage (recorded user agents counted per browser and major
 * version, as its chart shows them), the job queues page and the telemetry page's number formats.
 */
public class StatisticsTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  /**
   * An agent is recorded once per user, address and agent string; robots are left out, and an
   * agent of no known browser counts as unknown. Chrome's agent also names Safari.
   */
  @Test
  public void browserUsageIsCountedPerBrowserAndMajorVersion() {
    TransientStoreSession session = DnqUtils.beginTransientSession("agents");
    try {
      Entity user = UserImpl.constructor("surfer", true);
      UserAgentImpl.addUserAgent("Mozilla/5.0 (X11; Linux) Gecko/20100101 Firefox/3.6.8", "10.0.0.1", user);
      UserAgentImpl.addUserAgent("Mozilla/5.0 (X11; Linux) Gecko/20100101 Firefox/3.6.8", "10.0.0.1", user);
      UserAgentImpl.addUserAgent("Mozilla/5.0 (X11; Linux) Gecko/20100101 Firefox/3.6.8", "10.0.0.2", user);
      // Chrome's agent string also names Safari, yet it must be counted as Chrome.
      UserAgentImpl.addUserAgent("Mozilla/5.0 (Windows) AppleWebKit/534 (KHTML, like Gecko) Chrome/10.0.648 Safari/534", "10.0.0.1", null);
      // The robot's agent is stored, since the five-row count below includes it, but it is left
      // out of the chart.
      UserAgentImpl.addUserAgent("Mozilla/5.0 (compatible; Googlebot/2.1)", "10.0.0.3", null);
      UserAgentImpl.addUserAgent("curl/7.1 \"quoted\"", "10.0.0.4", null);
      // Five rows: Firefox from two addresses, Chrome, Googlebot and curl. The duplicate Firefox
      // call stored nothing.
      Assert.assertEquals(5, QueryOperations.getSize(QueryOperations.queryGetAll("UserAgent")));

      String chart = new BrowserUsageReport_HtmlTemplateComponent().getChartUrl();
      // +7 skips the 7 characters of "&chd=t:", and the values end where "&chl=" begins.
      String[] values = chart.substring(chart.indexOf("&chd=t:") + 7, chart.indexOf("&chl=")).split(",");
      // +5 skips "&chl=", and the labels run to the end of the URL. The pipe is escaped because
      // split takes a regular expression.
      String[] labels = chart.substring(chart.indexOf("&chl=") + 5).split("\\|");
      Map<String, String> shares = new HashMap<String, String>();
      for (int i = 0; i < labels.length; i++) {
        shares.put(labels[i], values[i]);
      }
      Map<String, String> expected = new HashMap<String, String>();
      expected.put("Firefox 3", "50");
      expected.put("Chrome 10", "25");
      expected.put("unknown", "25");
      // Four agents are counted. Firefox has 2 of them, giving 50, and Chrome and curl have 1
      // each, giving 25. Firefox 3.6.8 is grouped under its major version, 3.
      Assert.assertEquals(expected, shares);

    } finally {
      // Aborting discards the user and the agents created above.
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * The job queues page lists the program's job processors by name and opens one by its name in
   * any case; an unknown name is a page not found.
   */
  @Test
  public void jobQueuesAreFoundByName() {
    List<String> names = new ArrayList<String>();
    for (JobProcessor processor : NerdyTelemetry.getSortedJobProcessors()) {
      names.add(processor.toString());
    }
    Assert.assertFalse(names.isEmpty());
    List<String> sorted = new ArrayList<String>(names);
    Collections.sort(sorted);
    // Comparing the list against a sorted copy checks that the processors come back ordered by
    // their toString.
    Assert.assertEquals(sorted, names);
    String name = names.get(names.size() - 1);
    // The last name is looked up in upper case, so the lookup must ignore case and still return
    // the same processor.
    Assert.assertEquals(name, jobsPage(name.toUpperCase()).getJobProcessor().toString());
    try {
      // Constructing the component does not throw. Asking for its processor throws
      // PageNotFoundException when the name matches none.
      jobsPage("no such queue").getJobProcessor();
      Assert.fail();
    } catch (PageNotFoundException expected) {
    }
  }

  /**
   * Builds the page component from a parameter map holding jobProcessorName, as a request would
   * supply it.
   */
  private static NerdyTelemetryJobs_RootHtmlTemplateComponent jobsPage(String name) {
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("jobProcessorName", name);
    return new NerdyTelemetryJobs_RootHtmlTemplateComponent(parameters);
  }

  /**
   * Telemetry sizes and rates: memory in megabytes with a truncated tenth, disk space in
   * gigabytes from 1024 MB, rates and hit rates rounded to hundredths.
   */
  @Test
  public void telemetryNumbersAreFormatted() {
    // 1572864 bytes is 1.5 × 1048576, which shows as "1.5 MB".
    Assert.assertEquals("1.5 MB", MaintenanceUtil.formatMemorySize(1572864));
    // One byte under 1024 MB is 1023.999… MB. It stays in megabytes and is truncated to 1023.9,
    // not rounded up to 1024.0.
    Assert.assertEquals("1023.9 MB", MaintenanceUtil.formatDiskSpace(1024L * 1024 * 1024 - 1));
    // 1536 MB reaches the 1024 MB threshold, so it is shown as 1536 / 1024 = 1.5 GB.
    Assert.assertEquals("1.5 GB", MaintenanceUtil.formatDiskSpace(1536L * 1024 * 1024));
    Assert.assertEquals("1.23", MaintenanceUtil.formatFraction(1.234));
    // 0.12345 is shown as a percentage with two decimals, 12.35%.
    Assert.assertEquals("12.35%", MaintenanceUtil.formatFractionInPercents(0.12345));
  }
}
