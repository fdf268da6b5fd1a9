/*
 * Checks that the program, given no licence at all, answers the root page with 503 instead of
 * serving it.
 */
package jetbrains.charisma.standalone;

import org.junit.Assert;
import org.junit.Test;

public class StartTest {
  /**
   * No free licence is shipped and none is made: the start-up stops at YouTrackInit's licence
   * check, so the program serves nothing.
   */
  @Test
  public void startStopsAtTheLicenceCheck() throws Exception {
    Assert.assertEquals(503, ProgramServer.get("/").getResponseCode());
  }
}
