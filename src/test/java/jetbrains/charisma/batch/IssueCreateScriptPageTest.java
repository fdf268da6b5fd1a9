/*
 * Signs in as root against a server started behind the licence check, opens the batch script page,
 * uploads a script through the page's file-change event and checks the listed commands; then fires
 * the execute click and checks the refusal text in the response.
 */
package jetbrains.charisma.batch;

import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch script page for a signed-in root. A script uploaded in the page is listed as
 * its commands in time order; running them starts with the script's project, which only a
 * licence lets the program make, so the run stops there with the program's message (the issues'
 * + and * lines would then be made through the issue's constructor, refused the same way).
 */
public class IssueCreateScriptPageTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  @Test
  public void uploadedScriptIsListedAndStopsAtTheLicence() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/_IssueCreateScript");
    String script = "[ BS ] [ Batch Script ] by root\nOpen, Fixed\n\n\n"
        + "+[ i1 ] at 2020-01-02 10:00 by root\nCrash on start\nfirst line\n\n\n"
        + "*[i1] at 2020-01-03 11:30 by root\nFixed\n";
    String listed = root.eventWithFile("SmartAdmin._IssueCreateScript.scriptFile:change", "SmartAdmin._IssueCreateScript.scriptFile", "script.txt", script.getBytes("UTF-8"));
    // Tags become spaces and whitespace runs collapse to one space, so the checks match the
    // visible text whatever the markup.
    String commands = listed.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
    Assert.assertTrue(commands, commands.contains(" 1 Create project BS - Batch Script States: Open, Fixed ") && commands.contains(" 5 ") && commands.contains(" 10 "));
    String run = root.event("SmartAdmin._IssueCreateScript.execute:click");
    Assert.assertTrue(run, run.contains("Can t create project due to license restrictions"));
  }
}
