/*
 * Stores a TeamCity VCS change as a persistent entity linked to an issue, and runs the issue
 * commands written in its commit comment. The REST-based constructor copies the change data and
 * resolves the YouTrack user by TeamCity email through resolveUser. It then optionally calls
 * executeCommands, which splits the comment with COMMAND_PATTERN, parses and executes each command
 * aimed at the host issue, and serializes per-cell results into the commandExecutionInfos blob.
 * notifyOnError later reads that blob and notifies either the change's user or the issue's
 * assignee or project leader. Calls that act for a user set a temporary principal and unset it in
 * a finally block.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.charisma.teamcity.ui.BadCommand_HtmlTemplateComponent;
import jetbrains.charisma.teamcity.ui.BadUser_HtmlTemplateComponent;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChangeDTO;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TeamcityChangeImpl extends BasePersistentClassImpl {
  /**
   * Entity type name under which run registers this class and under which the static constructor
   * methods look it up.
   */
  private static String __ENTITY_TYPE__ = "TeamcityChange";
  /**
   * Placeholder in a commit comment that the REST constructor replaces with the change's display
   * version, so "Built ${revision}" with version "1a2b" is stored as "Built 1a2b".
   */
  public static final String REVISION = "${revision}";
  /**
   * Same separator character class that ISSUE_COMMAND_REGEX uses between the issue id list and the
   * command text.
   */
  private static final String SEPARATOR_REGEX = "[.:\"()?\\s]";
  private static final String COMMAND_PREFIX_REGEX = "[#\\^][a-zA-Z0-9_]+\\-\\d+";
  /**
   * Matches either an issue id list followed by a separator and command text, or any other
   * non-empty line. For "#PRJ-5, ^PRJ-6 Fixed", group 1 is "#PRJ-5, ^PRJ-6" and group 3 is
   * "Fixed"; for "See notes" only group 4 matches. Ids may be joined by commas or semicolons with
   * optional spaces around them.
   */
  private static final String ISSUE_COMMAND_REGEX = ".*?([#\\^][a-zA-Z0-9_]+\\-\\d+" +
      "(\\s*[,;]\\s*[#\\^][a-zA-Z0-9_]+\\-\\d+)*)[.:\"()?\\s]\\s*(.+)$|(.+?$)";
  /**
   * MULTILINE makes $ match at each line end, and since dot does not cross newlines, group 3 and
   * group 4 both stop at the end of their line.
   */
  public static final Pattern COMMAND_PATTERN = Pattern.compile(ISSUE_COMMAND_REGEX, Pattern.MULTILINE);
  /**
   * Captures the id without its # or ^ prefix, so "#PRJ-5" yields "PRJ-5" for comparison with the
   * host issue id.
   */
  private static final Pattern COMMAND_PREFIX_PATTERN = Pattern.compile("[#\\^]([a-zA-Z0-9_]+\\-\\d+)");

  /**
   * Values stored in userNotFoundReason; resolveUser returns -1 instead when exactly one user
   * matched. LEGACY_CHANGE is also the default that notifyOnError reads back when the property is
   * absent.
   */
  public static final byte LEGACY_CHANGE = 0;
  public static final byte NO_USER_INFO_PROVIDED_BY_TEAMCITY = 1;
  public static final byte NO_USER_IN_TEAMCITY = 2;
  public static final byte NO_EMAIL_FOR_TEAMCITY_USER = 3;
  public static final byte NO_USER_IN_YOUTRACK_BY_EMAIL = 4;
  public static final byte USER_IS_NOT_UNIQUE_BY_EMAIL = 5;
  public static final byte ERROR_RETRIEVING_USER_FROM_TEAMCITY = 6;

  /**
   * Values for the state property; in this class only the DTO constructor assigns one,
   * MANUALLY_ATTACHED.
   */
  public static final byte DEFAULT = 0;
  public static final byte MANUALLY_ATTACHED = 1;
  public static final byte DETACHED = 2;

  protected static Log log = LogFactory.getLog(TeamcityChangeImpl.class);

  /**
   * Registers this object as the class instance for the TeamcityChange entity type, which the
   * static constructor methods fetch.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The user link is set before executeCommands because parseCommandString reads the user from the
   * entity rather than from a parameter. An empty or null comment is stored as null, which makes
   * executeCommands return at once.
   */
  protected Entity _constructor(Entity issue, TeamcityRest rest, Change change, final boolean shouldExecuteCommand, String _entityType_) {
    final Entity thisEntity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(thisEntity, "issue", issue);

    PrimitiveAssociationSemantics.set(thisEntity, "id", change.id, Long.class);
    PrimitiveAssociationSemantics.set(thisEntity, "teamcityUserName", change.username, String.class);
    PrimitiveAssociationSemantics.set(thisEntity, "date", TeamcityRest.toDatetime(change.date));
    PrimitiveAssociationSemantics.setBlob(thisEntity, "comment", isCommentEmpty(change.comment) ?
        null : change.comment.replace(REVISION, change.displayVersion));
    PrimitiveAssociationSemantics.set(thisEntity, "version", change.displayVersion, String.class);
    // The file count falls back to 0 when either fileChanges or its file list is null.
    PrimitiveAssociationSemantics.set(thisEntity, "files", Integer.valueOf(change.fileChanges == null ? 0 :
        change.fileChanges.files == null ? 0 : change.fileChanges.files.size()), Integer.class);
    DirectedAssociationSemantics.setToOne(thisEntity, "server", rest.getTeamcityServer());
    Tuples._2<Entity, Byte> data = resolveUser(rest, change);
    final Entity user = ((Entity) data._0());
    DirectedAssociationSemantics.setToOne(thisEntity, "user", user);
    // -1 here means a user was found; any other byte is one of the reason constants above.
    PrimitiveAssociationSemantics.set(thisEntity, "userNotFoundReason", data._1(), Byte.class);

    if (shouldExecuteCommand) {
      executeCommands(user, thisEntity);
    }
    return thisEntity;
  }

  /**
   * Copies an already-built change onto an issue without resolving the user or running commands;
   * the comment is stored as given, with no revision substitution, and the state is set to
   * manually attached.
   */
  protected Entity _constructor(Entity issue, TeamcityChangeDTO that, String _entityType_) {//protected constructor 
    final Entity thisEntity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(thisEntity, "issue", issue);
    PrimitiveAssociationSemantics.set(thisEntity, "id", Long.valueOf(that.id), Long.class);
    PrimitiveAssociationSemantics.set(thisEntity, "teamcityUserName", that.teamcityUserName, String.class);
    PrimitiveAssociationSemantics.set(thisEntity, "date", that.date);
    PrimitiveAssociationSemantics.setBlob(thisEntity, "comment", that.comment);
    PrimitiveAssociationSemantics.set(thisEntity, "version", that.version, String.class);
    PrimitiveAssociationSemantics.set(thisEntity, "files", Integer.valueOf(that.files), Integer.class);
    DirectedAssociationSemantics.setToOne(thisEntity, "server", that.server);
    PrimitiveAssociationSemantics.set(thisEntity, "userNotFoundReason", Byte.valueOf(that.userNotFoundReason), Byte.class);
    DirectedAssociationSemantics.setToOne(thisEntity, "user", that.user);
    PrimitiveAssociationSemantics.set(thisEntity, "state", Byte.valueOf(TeamcityChangeImpl.MANUALLY_ATTACHED), Byte.class);
    return thisEntity;
  }

  /**
   * Only the user link gets a custom description, reporting the TeamCity changes that still point
   * at that user; any other link name gets a plain violation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(final String name) {
    final String linkName = name;
    if ("user".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            @Override
            public String build(Iterable<Entity> linkedEntities, Entity linkedEntity, boolean hasMore) {
              return TeamcityConstraintErrorMessageUtil.createReportAboutTeamcityChanges(linkedEntities, hasMore);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }


  /**
   * Works in two passes: the first scans the comment line by line, parsing commands for this issue
   * and gathering the plain lines after each into an issue comment; the second executes the parsed
   * commands. Error entries for an unresolved user are added during the first pass, so they
   * precede all execution results in the stored list.
   */
  private void executeCommands(Entity user, final Entity thisEntity) {
    if (isCommentTextEmpty(PrimitiveAssociationSemantics.getBlobAsString(thisEntity, "comment"))) {
      return;
    }
    Matcher matcher = COMMAND_PATTERN.matcher(PrimitiveAssociationSemantics.getBlobAsString(thisEntity, "comment"));
    List<CommandExecutionInfo> execInfos = ListSequence.fromList(new ArrayList<CommandExecutionInfo>());
    // True only after a command for this issue has been parsed; plain lines seen while it is false
    // are dropped, including lines after a command skipped for lack of a user.
    boolean waitForComment = false;
    List<String> issueCommentParts = ListSequence.fromList(new ArrayList<String>());
    // Each tuple holds the parsed commands, the start and end offsets of the command text within
    // the comment, the acting user, and the comment text gathered after it, which stays null until
    // filled.
    List<Tuples._5<ICommandList, Integer, Integer, Entity, String>> commandsWithComments = ListSequence.fromList(new ArrayList<Tuples._5<ICommandList, Integer, Integer, Entity, String>>());
    while (matcher.find()) {
      // group 1: issue ids, group 3: command text, group 4: a plain comment line
      String issueIds = matcher.group(1);
      String commentPart = matcher.group(4);
      if (issueIds != null) {
        waitForComment = false;
        // A new id line closes the previous command's comment by joining the collected lines with
        // newlines into the fifth tuple slot. The list cannot be empty here, because lines are
        // collected only after a tuple was added.
        if (ListSequence.fromList(issueCommentParts).isNotEmpty()) {
          (ListSequence.fromList(commandsWithComments).last())._4(IterableUtils.join(ListSequence.fromList(issueCommentParts), "\n"));
          ListSequence.fromList(issueCommentParts).clear();
        }
        // Lines naming only other issues are skipped; with host issue PRJ-5, "#PRJ-7 Fixed"
        // produces nothing.
        if (((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(thisEntity, "TeamcityChange")).containsTargetId(issueIds, thisEntity)) {
          final int commandStart = matcher.start(3);
          final int commandEnd = matcher.end(3);
          // Without a resolved user the command is not parsed; an error spanning the whole command
          // text is recorded instead.
          if (EntityOperations.equals(user, null)) {
            final CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStart, commandEnd);
            execInfo.setErrorText(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Could_not_resolve_Youtrack_user", new Object[]{}));
            ListSequence.fromList(execInfos).addElement(execInfo);
          } else {
            waitForComment = true;
            ListSequence.fromList(commandsWithComments).addElement(MultiTuple.from(parseCommandString(matcher.group(3), thisEntity), commandStart, commandEnd, user, (String) null));
          }
        }
      } else {
        if (waitForComment) {
          ListSequence.fromList(issueCommentParts).addElement(commentPart);
        }
      }
    }
    // Attaches the lines collected after the final command, which no later id line closed.
    if (ListSequence.fromList(issueCommentParts).isNotEmpty()) {
      (ListSequence.fromList(commandsWithComments).last())._4(IterableUtils.join(ListSequence.fromList(issueCommentParts), "\n"));
    }
    for (Tuples._5<ICommandList, Integer, Integer, Entity, String> cc : ListSequence.fromList(commandsWithComments)) {
      ListSequence.fromList(execInfos).addSequence(Sequence.fromIterable(executeCommandsAndStoreInfos(((ICommandList) cc._0()), ((int) cc._1()), ((int) cc._2()), ((Entity) cc._3()), ((String) cc._4()), thisEntity)));
    }
    // The blob is written only when at least one entry exists, so hasCommands reports true only
    // for changes whose comment produced results.
    if (ListSequence.fromList(execInfos).isNotEmpty()) {
      try {
        PrimitiveAssociationSemantics.setBlob(thisEntity, "commandExecutionInfos", CommandExecutionInfo.serialize(execInfos));
      } catch (java.io.IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Returns true if any id in the list equals the host issue's id, ignoring case, so "#prj-5"
   * matches PRJ-5; the capturing group has already stripped the prefix character.
   */
  private boolean containsTargetId(String ids, final Entity thisEntity) {
    Matcher matcher = COMMAND_PREFIX_PATTERN.matcher(ids);
    while (matcher.find()) {
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "issue"), "Issue")).getId(AssociationSemantics.getToOne(thisEntity, "issue")).equalsIgnoreCase(matcher.group(1))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses with the host issue as the sole selected issue and the change's stored user as the
   * acting principal, which is unset afterwards even if parsing throws.
   */
  private ICommandList parseCommandString(String command, final Entity thisEntity) {
    Context context = new Context();
    context.setSelectedIssues(QueryOperations.singleton(AssociationSemantics.getToOne(thisEntity, "issue")));
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(thisEntity, "user"));
      return CommandUtil.parse(command, context);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * A command list with parse errors is never executed; its cell results are returned directly.
   * Otherwise execution, result collection and the optional issue comment run inside one
   * _Txn.evalNew call. Any exception from that call becomes a single error entry spanning the
   * whole command text, with a generic message for workflow errors and the exception message for
   * anything else.
   */
  private Iterable<CommandExecutionInfo> executeCommandsAndStoreInfos(final ICommandList commandList, final int commandStringStart, final int commandStringEnd, final Entity user, final String issueComment, final Entity thisEntity) {
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      if (commandList.hasErrors()) {
        return processCommandList(commandList, commandStringStart, thisEntity);
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    final Entity hostIssue = AssociationSemantics.getToOne(thisEntity, "issue");
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        return (Iterable<CommandExecutionInfo>) _Txn.evalNew(new _FunctionTypes._return_P0_E0<Iterable<CommandExecutionInfo>>() {
          public Iterable<CommandExecutionInfo> invoke() {
            commandList.execute();
            Iterable<CommandExecutionInfo> executionInfos = processCommandList(commandList, commandStringStart, thisEntity);

            // add the collected comment text to the issue, if no command cell failed
            boolean success = !Sequence.fromIterable(executionInfos).any(new IWhereFilter<CommandExecutionInfo>() {
              public boolean accept(CommandExecutionInfo it) {
                return it.getIsError();
              }
            });
            // A null or empty collected comment is not posted, and none is posted if any cell
            // reported an error.
            if (success && issueComment != null && issueComment.length() > 0) {
              ((IssueImpl) DnqUtils.getPersistentClassInstance(hostIssue, "Issue")).addComment(issueComment, hostIssue);
            }
            return executionInfos;
          }
        });
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      final CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStringStart, commandStringEnd);
      execInfo.setErrorText((e instanceof WorkflowException) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Workflow_error", new Object[]{}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Command_execution_failed_{error_message}", new Object[]{e.getMessage()}));
      return Sequence.singleton(execInfo);
    }
  }

  /**
   * Flattens the cells of every command, drops cells of type 4, and shifts each cell's offsets by
   * the command text start so they refer to the whole comment; a cell at 0 to 5 in a command
   * starting at 12 becomes 12 to 17. Error cells carry their text as the error text.
   */
  private Iterable<CommandExecutionInfo> processCommandList(final ICommandList commandList, final int commandStringStart, final Entity thisEntity) {
    return Sequence.fromIterable(commandList.getCommands()).translate(new ITranslator2<ICommand, ICell>() {
      public Iterable<ICell> translate(ICommand command) {
        return command.getCells();
      }
    }).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell cell) {
        return cell.getType() != 4;
      }
    }).select(new ISelector<ICell, CommandExecutionInfo>() {
      public CommandExecutionInfo select(ICell cell) {
        final CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStringStart + cell.getStart(), commandStringStart + cell.getEnd());
        if (cell.isError()) {
          execInfo.setErrorText(cell.getText());
        }
        return execInfo;
      }
    }).toListSequence();
  }

  /**
   * Does nothing unless at least one stored entry is an error. When the change has no resolved
   * user, the issue's assignee, or failing that the project leader, receives the bad-user message;
   * otherwise the change's own user receives the bad-command message. The Jabber text is the
   * notification subject, a line break, then the template rendered for Jabber.
   */
  public void notifyOnError(final Entity thisEntity) {
    if (Sequence.fromIterable(getCommandExecutionInfos(thisEntity)).where(new IWhereFilter<CommandExecutionInfo>() {
      public boolean accept(CommandExecutionInfo it) {
        return it.getIsError();
      }
    }).isEmpty()) {
      return;
    }
    // A missing value reads as LEGACY_CHANGE, so changes stored without this property are handled
    // as having no resolved user.
    if (((Byte) PrimitiveAssociationSemantics.get(thisEntity, "userNotFoundReason", Byte.class, Byte.valueOf(LEGACY_CHANGE))).byteValue() != -1) {
      final Entity issue = AssociationSemantics.getToOne(thisEntity, "issue");
      Entity assignee = IssueAssigneeService.getAssignee(issue);
      final Entity user = (!(EntityOperations.equals(assignee, null)) ? assignee : AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader"));
      // With neither an assignee nor a project leader, only an info line is logged and no one is
      // notified.
      if (EntityOperations.equals(user, null)) {
        if (TeamcityChangeImpl.log.isInfoEnabled()) {
          TeamcityChangeImpl.log.info("Issue has neither assignee nor project leader");
        }
        return;
      }
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        notifyUser(user, new BadUser_HtmlTemplateComponent(new HashMap()).append$Change(thisEntity).append$IsForJabber(false).asString(), NotificationsMisc.getNotificationSubject() + "<br/>" + new BadUser_HtmlTemplateComponent(new HashMap()).append$Change(thisEntity).append$IsForJabber(true).asString());
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(thisEntity, "user"));
        notifyUser(AssociationSemantics.getToOne(thisEntity, "user"), new BadCommand_HtmlTemplateComponent(new HashMap()).append$Change(thisEntity).append$IsForJabber(false).asString(), NotificationsMisc.getNotificationSubject() + "<br/>" + new BadCommand_HtmlTemplateComponent(new HashMap()).append$Change(thisEntity).append$IsForJabber(true).asString());
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
  }

  /**
   * True whenever executeCommands stored results, even if none of them is an error.
   */
  public boolean hasCommands(Entity thisEntity) {
    return PrimitiveAssociationSemantics.getBlob(thisEntity, "commandExecutionInfos") != null;
  }

  /**
   * Returns an empty sequence when no results were stored; an IOException from deserialization is
   * rethrown unchecked.
   */
  public Iterable<CommandExecutionInfo> getCommandExecutionInfos(Entity thisEntity) {
    if (PrimitiveAssociationSemantics.getBlob(thisEntity, "commandExecutionInfos") == null) {
      return Sequence.fromIterable(Collections.<CommandExecutionInfo>emptyList());
    }
    try {
      return CommandExecutionInfo.deserialize(PrimitiveAssociationSemantics.getBlob(thisEntity, "commandExecutionInfos"));
    } catch (java.io.IOException ioException) {
      throw new RuntimeException(ioException);
    }
  }

  /**
   * Both factories fetch the class instance registered for the TeamcityChange type and delegate to
   * the matching protected constructor.
   */
  public static Entity constructor(Entity issue, TeamcityRest rest, Change change, boolean shouldExecuteCommand) {
    return ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(null, TeamcityChangeImpl.__ENTITY_TYPE__))._constructor(issue, rest, change, shouldExecuteCommand, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity issue, TeamcityChangeDTO that) {
    return ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(null, TeamcityChangeImpl.__ENTITY_TYPE__))._constructor(issue, that, __ENTITY_TYPE__);
  }

  /**
   * Sends only if the user's profile enables these notifications, and otherwise just logs at info
   * level. The send runs inside _Txn.run with the recipient set as the acting principal.
   */
  static void notifyUser(final Entity user, final String emailBody, final String jabberBody) {
    if (TCIntegrationMethods.isCCCNotificationsEnabled(AssociationSemantics.getToOne(user, "profile"))) {
      if (TeamcityChangeImpl.log.isInfoEnabled()) {
        TeamcityChangeImpl.log.info("Sending TeamCity VCS command notification to user " + ((String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null)));
      }
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).instantUnconditionalNotify("c", user, NotificationsMisc.getNotificationHeader(), NotificationsMisc.getNotificationSubject(), emailBody, jabberBody, user);
          }
        });
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else if (TeamcityChangeImpl.log.isInfoEnabled()) {
      TeamcityChangeImpl.log.info("Will not send a VCS command notification to user '" + ((String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null)) + "' since they've disabled the notifications in their profile");
    }
  }

  /**
   * Checks in order that a user reference is present, that the TeamCity user can be fetched, that
   * it has an email, and that exactly one YouTrack user has that email. The first failing check
   * returns a null user with its reason, and any exception from the TeamCity lookup is logged and
   * reported as ERROR_RETRIEVING_USER_FROM_TEAMCITY. Success returns the user paired with -1.
   */
  public static Tuples._2<Entity, Byte> resolveUser(TeamcityRest rest, Change change) {
    UserRef userRef = change.user;
    if (userRef == null) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), NO_USER_INFO_PROVIDED_BY_TEAMCITY);
    }

    User tcUser;
    try {
      tcUser = rest.getUser(userRef);
      if (tcUser == null) {
        return MultiTuple.from(DnqUtils.cast(null, "User"), NO_USER_IN_TEAMCITY);
      }
    } catch (Exception e) {
      if (TeamcityChangeImpl.log.isErrorEnabled()) {
        TeamcityChangeImpl.log.error("Error while retrieveing user information from TeamCity", e);
      }
      return MultiTuple.from(DnqUtils.cast(null, "User"), ERROR_RETRIEVING_USER_FROM_TEAMCITY);
    }

    if (isEmailEmpty(tcUser.email)) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), NO_EMAIL_FOR_TEAMCITY_USER);
    }

    final Iterable<Entity> users = QueryOperations.query(null, "User", new PropertyEqual("email", tcUser.email));
    if (QueryOperations.isEmpty(users)) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), NO_USER_IN_YOUTRACK_BY_EMAIL);
    }
    // Finding more results after skipping one means two or more users share the email, so none is
    // chosen.
    if (!QueryOperations.isEmpty(QueryOperations.skip(users, 1))) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), USER_IS_NOT_UNIQUE_BY_EMAIL);
    }
    final Entity user = (Entity) QueryOperations.getFirst(users);
    return MultiTuple.from(user, (byte) -1);
  }

  /**
   * Only null or zero length counts as empty; a comment made only of spaces is kept and later
   * scanned.
   */
  public static boolean isCommentEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same null-or-zero-length test, applied to the stored comment before command scanning.
   */
  public static boolean isCommentTextEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * An email made only of spaces passes this test and is used as the query value.
   */
  public static boolean isEmailEmpty(String str) {
    return str == null || str.length() == 0;
  }

}
