package jetbrains.charisma.batch;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch script parser, behind the start-up licence check. No user can be made
 * without a licence, so the script's author is a raw stored user, in a session that is aborted.
 */
public class BatchCommandTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  private static List<BatchCommand> parse(String... lines) throws Exception {
    StringBuilder text = new StringBuilder();
    for (String line : lines) {
      text.append(line).append('\n');
    }
    TransientStoreSession session = DnqUtils.beginTransientSession("batch");
    try {
      PrimitiveAssociationSemantics.set(session.newEntity("User"), "login", "author", String.class);
      return BatchCommand.parse(new BufferedReader(new StringReader(text.toString())));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static long time(String time) {
    return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").parseMillis(time);
  }

  @Test
  public void scriptGivesProjectCreateAndUpdateCommands() throws Exception {
    List<BatchCommand> commands = parse(
        "# a comment", "", "[ BT ] [ Batch Test ] by author", "Open, Fixed", "Estimation, Spent time",
        "2020-01-01 2020-01-14 First sprint", "",
        "+[ i1 ] at 2020-01-02 10:00 by author", "Crash on start", "first line", "", "second line", "", "",
        "*[i1] at 2020-01-03 11:30 by author", "Fixed",
        "+[i2] at 2020-01-04 09:00 by author", "No description", "", "",
        "+[i3] at 2020-01-05 09:00 by author", "Last one", "ends with the file");
    Assert.assertEquals(5, commands.size());
    CreateProjectCommand project = (CreateProjectCommand) commands.get(0);
    Assert.assertEquals("BT", project.getShortName());
    Assert.assertEquals("Batch Test", project.getFullName());
    Assert.assertNull(project.getMoment());
    Assert.assertEquals(new HashSet<String>(Arrays.asList("Open", "Fixed")), new HashSet<String>(Sequence.fromIterable(project.getBoardStates()).toListSequence()));
    Assert.assertEquals(Arrays.asList("Estimation", "Spent time"), project.getTimeTrackingFields());
    Assert.assertEquals(1, project.getSprints().size());
    Assert.assertEquals("First sprint", project.getSprints().get(0)._2());
    Assert.assertEquals(DateTimeFormat.forPattern("yyyy-MM-dd").parseMillis("2020-01-14"), project.getSprints().get(0)._1().longValue());
    CreateIssueCommand create = (CreateIssueCommand) commands.get(1);
    Assert.assertEquals("i1", create.getIssueRef());
    Assert.assertEquals(time("2020-01-02 10:00"), create.getMoment().longValue());
    Assert.assertNotNull(create.getUser());
    Assert.assertEquals(8, create.getLineNumber());
    Assert.assertEquals("Crash on start", create.getSummary());
    Assert.assertEquals("first line\nsecond line", create.getDescription());
    UpdateIssueCommand update = (UpdateIssueCommand) commands.get(2);
    Assert.assertEquals("i1", update.getIssueRef());
    Assert.assertEquals(time("2020-01-03 11:30"), update.getMoment().longValue());
    Assert.assertEquals("Fixed", update.getCommand());
    Assert.assertEquals("", ((CreateIssueCommand) commands.get(3)).getDescription());
    Assert.assertEquals("ends with the file", ((CreateIssueCommand) commands.get(4)).getDescription());
  }

  /**
   * Lines of a description that follow one another stay lines of their own.
   */
  @Test
  public void descriptionKeepsItsLines() throws Exception {
    List<BatchCommand> commands = parse("[P] [Plain] by author", "Open", "#", "", "+[i1] at 2020-01-02 10:00 by author", "Crash", "first line", "second line", "", "third line", "", "");
    Assert.assertEquals("first line\nsecond line\nthird line", ((CreateIssueCommand) commands.get(1)).getDescription());
  }

  /**
   * A '#' time tracking line leaves time tracking off; a blank line ends the sprints.
   */
  @Test
  public void headerWithoutTimeTrackingOrSprints() throws Exception {
    List<BatchCommand> commands = parse("[P] [Plain] by author", "Open", "#", "", "*[x] at 2020-01-03 11:30 by author", "Fixed");
    CreateProjectCommand project = (CreateProjectCommand) commands.get(0);
    Assert.assertNull(project.getTimeTrackingFields());
    Assert.assertTrue(project.getSprints().isEmpty());
    Assert.assertEquals("x", commands.get(1).getIssueRef());
  }

  private static void assertRefused(String message, String... lines) throws Exception {
    try {
      parse(lines);
      Assert.fail(message);
    } catch (LogicException e) {
      Assert.assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void faultsAreReportedWithTheirLine() throws Exception {
    assertRefused("1: User nobody wasn't found", "[P] [Plain] by nobody");
    assertRefused("1: Short project name can't be empty", "[ ] [Plain] by author");
    assertRefused("1: Full project name can't be empty", "[P] [ ] by author");
    assertRefused("5: User nobody wasn't found", "[P] [Plain] by author", "Open", "#", "", "+[i1] at 2020-01-02 10:00 by nobody");
    assertRefused("5: Reference issue name can't be empty", "[P] [Plain] by author", "Open", "#", "", "*[ ] at 2020-01-02 10:00 by author");
    assertRefused("6: Update issue command can't be empty", "[P] [Plain] by author", "Open", "#", "", "*[i1] at 2020-01-02 10:00 by author", " ");
    assertRefused("7: Create/Update issue command was expected", "[P] [Plain] by author", "Open", "#", "", "*[i1] at 2020-01-02 10:00 by author", "Fixed", "Open");
    try {
      parse("[P] [Plain] by author", "Open", "#", "", "+[i1] at 2 January 2020 by author");
      Assert.fail();
    } catch (LocalizedLogicException e) {
      Assert.assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
  }

  @Test
  public void malformedHeaderLinesAreReportedWithTheirLine() throws Exception {
    assertRefused("1: Project line has wrong format", "Plain project by author", "Open");
    assertRefused("5: Create issue command has wrong format", "[P] [Plain] by author", "Open", "#", "", "+[i1] by author", "Crash");
  }

  /**
   * Replay of a project header and of a create-issue line, as the execute handler runs them, stops
   * at the licence's project and issue limits (no licence here): nothing is stored.
   */
  @Test
  public void replayStopsAtTheLicenceLimits() throws Exception {
    final CreateProjectCommand command = new CreateProjectCommand(null, 1);
    command.setShortName("RP");
    command.setFullName("Replayed");
    command.setBoardStates(Arrays.asList("Open", "Fixed"));
    try {
      command.execute();
      Assert.fail();
    } catch (ConstraintsValidationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("projects limit exceeded"));
    }
    Assert.assertNull(command.getProject());
    TransientStoreSession session = DnqUtils.beginTransientSession("replay");
    try {
      Assert.assertNull(ProjectImpl.findProject("RP"));
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Replay", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "RE", String.class);
      CreateIssueCommand create = new CreateIssueCommand(null, time("2020-01-02 10:00"), "i1", 3);
      create.setProject(project);
      create.setSummary("Crash");
      try {
        create.execute();
        Assert.fail();
      } catch (ConstraintsValidationException e) {
        Assert.assertTrue(e.getMessage(), e.getMessage().contains("issues limit exceeded"));
      }
      Assert.assertNull(create.getIssue());
    } finally {
      TransientStoreUtil.abort(session);
    }
  }
}
