package jetbrains.charisma.smartui.report;

import java.net.HttpURLConnection;

import jetbrains.charisma.standalone.ProgramServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A22 over HTTP, up to the sign-in check: the report workspace's old addresses lead to the new
 * reports page, and without a licence no user can sign in, so the report calls are refused.
 */
public class ReportsResourceTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  @Test
  public void reportAddressesLeadToTheReportsPageAndNeedASignedInUser() throws Exception {
    Assert.assertEquals("/reports", redirect("/rest/reports"));
    Assert.assertEquals("/reports/issueDistribution/Mine", redirect("/rest/reports/matrix/Mine"));
    Assert.assertEquals("/reports/", redirect("/rest/reports/flatDistribution/Mine"));
    // the time report's and cumulative flow's option lists stay with the REST API
    for (String options : new String[]{"/rest/reports/timeReports/possibleGroupByCategories", "/rest/reports/cumulativeFlowReports/availableSeries"}) {
      Assert.assertEquals(options, 401, ProgramServer.get(options).getResponseCode());
    }
    HttpURLConnection recalculate = ProgramServer.get("/rest/reports/issueDistribution/Mine/recalculate");
    recalculate.setRequestMethod("POST");
    Assert.assertEquals(401, recalculate.getResponseCode());
  }

  private static String redirect(String path) throws Exception {
    HttpURLConnection get = ProgramServer.get(path);
    Assert.assertEquals(path, 302, get.getResponseCode());
    String location = get.getHeaderField("Location");
    return location.substring(location.indexOf('/', "http://".length()));
  }
}
