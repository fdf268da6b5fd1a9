/*
 * Turns a line-oriented batch text into a list of commands: one project-creation command, then
 * issue create and update commands, each of which implements execute. parse runs a state machine
 * over the lines. It reads a project line, a comma-separated board-state line, a time-tracking
 * line, and sprint lines up to a blank line, then any number of create or update blocks. A create
 * block has a summary line and a description that ends at two blank lines in a row; an update
 * block has exactly one command line. Each command keeps its user, timestamp, issue reference and
 * source line number, and format errors raise LogicException prefixed with that line number.
 */
package jetbrains.charisma.batch;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;

import org.joda.time.format.DateTimeFormat;

public abstract class BatchCommand {

  /**
   * Parser states for parse; the initial state is READING_PROJECT, not WAITING_COMMAND.
   */
  private static final int WAITING_COMMAND = 0;
  private static final int READING_PROJECT = 1;
  private static final int READING_PROJECT_STATES = 2;
  private static final int READING_SPRINTS = 3;
  private static final int READING_NEW_ISSUE_SUMMARY = 4;
  private static final int READING_NEW_ISSUE_DESCRIPTION = 5;
  private static final int READING_NEW_ISSUE_DESCRIPTION_EMPTY_LINE = 6;
  private static final int UPDATING_ISSUE = 7;
  private static final int READING_TIME_TRACKING = 8;

  /**
   * Matches "+[REF] at 2010-01-02 10:30 by admin", giving REF, the time text and the login as
   * groups 1 to 3; because group 2 is greedy, the last " by " in the line separates time from
   * login.
   */
  private static Pattern CREATE_PATTERN = Pattern.compile("\\+\\[([^\\]]+)\\]\\s+at\\s+(.*)\\s+by\\s+(.*)", 0);
  private static Pattern UPDATE_PATTERN = Pattern.compile("\\*\\[([^\\]]+)\\]\\s+at\\s+(.*)\\s+by\\s+(.*)", 0);
  /**
   * Matches "[SHORT] [Full Name] by login"; the names cannot contain a closing bracket.
   */
  private static Pattern PROJECT_PATTERN = Pattern.compile("\\[([^\\]]+)\\]\\s+\\[([^\\]]+)\\]\\s+by\\s+(.*)", 0);
  /**
   * Matches "2010-01-01 2010-01-14 Sprint 1", giving start date, end date and the rest of the line
   * as the sprint name.
   */
  private static Pattern SPRINT_PATTERN = Pattern.compile("([\\d\\-]+)\\s+([\\d\\-]+)\\s+(.*)", 0);
  private String myId;
  private Entity myUser;
  private int myLineNumber;
  private Long myMoment;
  private String myIssueRef;

  public BatchCommand(Entity user, Long moment, String issueRef, int lineNumber) {
    // The id is the identity hash in hex, so it tells instances apart within one run but is not
    // guaranteed unique.
    setId(Integer.toHexString(System.identityHashCode(this)));
    setUser(user);
    setMoment(moment);
    setIssueRef(issueRef);
    setLineNumber(lineNumber);
  }

  abstract public void execute();

  public String getId() {
    return myId;
  }

  private void setId(String value) {
    myId = value;
  }

  public Entity getUser() {
    return myUser;
  }

  private void setUser(Entity value) {
    myUser = value;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  private void setLineNumber(int value) {
    myLineNumber = value;
  }

  public Long getMoment() {
    return myMoment;
  }

  private void setMoment(Long value) {
    myMoment = value;
  }

  public String getIssueRef() {
    return myIssueRef;
  }

  private void setIssueRef(String value) {
    myIssueRef = value;
  }

  // Reads a project header (name line, board states, time tracking fields, sprints)
  // followed by create (+) and update (*) issue commands.
  public static List<BatchCommand> parse(BufferedReader in) throws IOException {
    List<BatchCommand> result = ListSequence.fromList(new ArrayList<BatchCommand>());
    int state = READING_PROJECT;
    CreateProjectCommand currentProject = null;
    CreateIssueCommand currentCreate = null;
    UpdateIssueCommand currentUpdate = null;
    int lineNum = 0;
    // Shared across create blocks and cleared with setLength(0) whenever a description is handed
    // to its command.
    StringBuffer description = new StringBuffer();
    for (String line; (line = in.readLine()) != null; ) {
      lineNum++;
      switch (state) {
        case WAITING_COMMAND:
          // Only a truly empty line is skipped here; a whitespace-only line falls through and
          // throws, because no trim is applied.
          if (line == null || line.length() == 0) {
            break;
          }
          if (org.apache.commons.lang.StringUtils.startsWith(line, "+")) {
            currentCreate = create(line, lineNum);
            ListSequence.fromList(result).addElement(currentCreate);
            state = READING_NEW_ISSUE_SUMMARY;
          } else if (org.apache.commons.lang.StringUtils.startsWith(line, "*")) {
            currentUpdate = update(line, lineNum);
            ListSequence.fromList(result).addElement(currentUpdate);
            state = UPDATING_ISSUE;
          } else {
            throw new LogicException(lineNum + ": Create/Update issue command was expected");
          }
          break;
        case READING_PROJECT:
          if (line == null || line.length() == 0) {
            break;
          }
          // Lines starting with '#' before the project line are treated as comments.
          if (org.apache.commons.lang.StringUtils.startsWith(line, "#")) {
            break;
          }
          currentProject = project(line, lineNum);
          ListSequence.fromList(result).addElement(currentProject);
          state = READING_PROJECT_STATES;
          break;
        case READING_PROJECT_STATES:
          // A state list such as "Open , Done,Open" becomes {Open, Done}: whitespace around commas
          // is dropped and the set collapses duplicates.
          String[] states = line.split("\\s*,\\s*");
          currentProject.setBoardStates(SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromArray(states)));
          state = READING_TIME_TRACKING;
          break;
        case READING_SPRINTS:
          // Only a blank line ends the sprint list, so at least one blank line must separate the
          // header from the first issue command.
          if (isEmptyTrimmedLine(line == null ? null : line.trim())) {
            state = WAITING_COMMAND;
            break;
          }
          addSprint(line, lineNum, currentProject);
          break;
        case READING_NEW_ISSUE_SUMMARY:
          // The summary is taken verbatim, even if it is empty.
          currentCreate.setSummary(line);
          state = READING_NEW_ISSUE_DESCRIPTION;
          break;
        case READING_NEW_ISSUE_DESCRIPTION:
          // A first blank line only arms the end check; the description closes on the second one.
          if (isEmptyDescriptionLine(line == null ? null : line.trim())) {
            state = READING_NEW_ISSUE_DESCRIPTION_EMPTY_LINE;
            break;
          }
          if (description.length() > 0) {
            description.append('\n');
          }
          description.append(line);
          break;
        case READING_NEW_ISSUE_DESCRIPTION_EMPTY_LINE:
          // Text after a single blank line resumes the description with just one newline, so "a",
          // blank, "b" yields "a\nb".
          if (isEmptyDescriptionEnd(line == null ? null : line.trim())) {
            currentCreate.setDescription(description.toString());
            description.setLength(0);
            currentCreate = null;
            state = WAITING_COMMAND;
            break;
          }
          description.append('\n').append(line);
          state = READING_NEW_ISSUE_DESCRIPTION;
          break;
        case UPDATING_ISSUE:
          // The check uses the trimmed line, but the untrimmed line is what gets stored.
          if (isEmptyCommand(line == null ? null : line.trim())) {
            throw new LogicException(lineNum + ": Update issue command can't be empty");
          }
          currentUpdate.setCommand(line);
          state = WAITING_COMMAND;
          break;
        case READING_TIME_TRACKING:
          // A line starting with '#' means the project has no time-tracking fields; this line is
          // consumed either way.
          if (!org.apache.commons.lang.StringUtils.startsWith(line, "#")) {
            String[] fields = line.split("\\s*,\\s*");
            currentProject.setTimeTrackingFields(ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromArray(fields)));
          }
          state = READING_SPRINTS;
          break;
      }
    }
    // Handles input that ends inside a description without the closing blank lines; a create block
    // with no description text is left without setDescription being called.
    if (currentCreate != null && description.length() > 0) {
      currentCreate.setDescription(description.toString());
      currentCreate = null;
      description.setLength(0);
    }

    return result;
  }

  private static CreateIssueCommand create(String line, int lineNum) {
    CreateIssueCommand command = null;
    Pattern pattern = CREATE_PATTERN;
    Matcher matcher = pattern.matcher(line);
    // The time is parsed before the user lookup and the reference check, so a bad time is reported
    // first.
    if (matcher.find()) {
      Long moment = parseTime(matcher.group(2));
      Entity user = UserImpl.findUser(matcher.group(3));
      // Both checks run before the command is built, so a failure adds nothing to the result list.
      assertNotNullUser(lineNum, user, matcher.group(3));
      assertNotEmptyIssueRef(lineNum, matcher.group(1));
      command = new CreateIssueCommand(user, moment, trimCreateIssueRef(matcher.group(1)), lineNum);
    } else {
      throw new LogicException(lineNum + ": Create issue command has wrong format");
    }
    return command;
  }

  private static UpdateIssueCommand update(String line, int lineNum) {
    UpdateIssueCommand command = null;
    Pattern pattern = UPDATE_PATTERN;
    Matcher matcher = pattern.matcher(line);
    if (matcher.find()) {
      Long moment = parseTime(matcher.group(2));
      Entity user = UserImpl.findUser(matcher.group(3));
      assertNotNullUser(lineNum, user, matcher.group(3));
      assertNotEmptyIssueRef(lineNum, matcher.group(1));
      // Same steps as create, with the '*' pattern and the update command type.
      command = new UpdateIssueCommand(user, moment, trimUpdateIssueRef(matcher.group(1)), lineNum);
    } else {
      throw new LogicException(lineNum + ": Update issue command has wrong format");
    }
    return command;
  }

  private static void assertNotNullUser(int lineNum, Entity user, String userName) throws LocalizedLogicException {
    // Raised when the login from the line resolves to no user entity.
    if (EntityOperations.equals(user, null)) {
      throw new LogicException(lineNum + ": User " + userName + " wasn't found");
    }
  }

  private static void assertNotEmptyIssueRef(int lineNum, String issueRef) throws LocalizedLogicException {
    // The reference is trimmed before testing, so "[  ]" is rejected as empty.
    if (isEmptyIssueRef(issueRef == null ? null : issueRef.trim())) {
      throw new LogicException(lineNum + ": Reference issue name can't be empty");
    }
  }

  private static CreateProjectCommand project(String line, int lineNum) {
    CreateProjectCommand command = null;
    Pattern pattern = PROJECT_PATTERN;
    Matcher matcher = pattern.matcher(line);
    if (matcher.find()) {
      // The user lookup comes before the name checks, so an unknown login is reported even when
      // the names are also empty.
      Entity user = UserImpl.findUser(matcher.group(3));
      assertNotNullUser(lineNum, user, matcher.group(3));
      // Both names are checked after trimming, and the trimmed values are what get stored on the
      // command.
      if (isEmptyShortName(trimProjectShortName(matcher.group(1)))) {
        throw new LogicException(lineNum + ": Short project name can't be empty");
      }
      if (isEmptyFullName(trimProjectFullName(matcher.group(2)))) {
        throw new LogicException(lineNum + ": Full project name can't be empty");
      }
      command = new CreateProjectCommand(user, lineNum);
      command.setShortName(trimShortNameValue(matcher.group(1)));
      command.setFullName(trimFullNameValue(matcher.group(2)));
    } else {
      throw new LogicException(lineNum + ": Project line has wrong format");
    }
    return command;
  }

  private static void addSprint(String line, int lineNum, CreateProjectCommand project) {
    Pattern pattern = SPRINT_PATTERN;
    Matcher matcher = pattern.matcher(line);
    // A line that does not match the sprint format is skipped without an error.
    if (matcher.find()) {
      Long s = parseDate(matcher.group(1));
      Long e = parseDate(matcher.group(2));
      project.addSprint(s, e, matcher.group(3));
    }
  }

  private static long parseTime(String time) {
    try {
      // The formatter sets no zone, so "2010-01-02 10:30" is read in the JVM default time zone.
      return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").parseMillis(time);
    } catch (IllegalArgumentException e) {
      // The wrapped exception carries no line number, unlike the LogicException messages built
      // elsewhere.
      throw new LocalizedLogicException(e);
    }
  }

  private static long parseDate(String time) {
    try {
      // Sprint dates are parsed to midnight at the start of the day, in the default zone.
      return DateTimeFormat.forPattern("yyyy-MM-dd").parseMillis(time);
    } catch (IllegalArgumentException e) {
      throw new LocalizedLogicException(e);
    }
  }

  /**
   * All the isEmpty helpers share this test; callers pass already-trimmed text, so whitespace-only
   * input counts as empty.
   */
  public static boolean isEmptyTrimmedLine(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyDescriptionLine(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyDescriptionEnd(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyCommand(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * The trim helpers pass null through, so a null group stays null.
   */
  public static String trimCreateIssueRef(String str) {
    return str == null ? null : str.trim();
  }

  public static String trimUpdateIssueRef(String str) {
    return str == null ? null : str.trim();
  }

  public static boolean isEmptyIssueRef(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyShortName(String str) {
    return str == null || str.length() == 0;
  }

  public static String trimProjectShortName(String str) {
    return str == null ? null : str.trim();
  }

  public static boolean isEmptyFullName(String str) {
    return str == null || str.length() == 0;
  }

  public static String trimProjectFullName(String str) {
    return str == null ? null : str.trim();
  }

  public static String trimShortNameValue(String str) {
    return str == null ? null : str.trim();
  }

  public static String trimFullNameValue(String str) {
    return str == null ? null : str.trim();
  }
}
