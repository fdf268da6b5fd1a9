/*
 * Turns a chat message into a command applied to issues. tryProcess asks each configured splitter
 * in turn to split the message into target issues and command text, using the sender's bot state,
 * and an error result is sent back at once. The command text is split at the word "comment" and
 * parsed against a Context that holds the selected issues. It then either replies with suggestions
 * for the parse error, or executes the commands, adds the comment, commits and sends a summary.
 * Every path returns true, so this processor claims each message that reaches it.
 */
package jetbrains.youtrack.jabber.bot;

import java.util.Collection;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.UnexpectedEofCell;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jabber.persistence.JabberBotStateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplyCommandToIssuesProcessor implements IMessageProcessor {
  /**
   * Matched case-insensitively anywhere in the command text; whatever follows it becomes the issue
   * comment.
   */
  private static String COMMENT = "comment";

  protected static Log log = LogFactory.getLog(ApplyCommandToIssuesProcessor.class);

  /**
   * Tried in list order; injected through setSplitters.
   */
  private List<MessageSplitter> mySplitters;

  public boolean tryProcess(String message) {
    final Entity state = JabberBotStateImpl.getState();
    IssuesAndCommand issuesAndCommand = null;
    // The first non-error result that has at least one issue wins; if no splitter finds issues,
    // the last splitter's result is used as it is.
    for (MessageSplitter splitter : getSplitters()) {
      issuesAndCommand = splitter.splitMessage(message, state);
      if (isErrorResult(issuesAndCommand)) {
        ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(issuesAndCommand.getErrorMessage());
        return true;
      }
      if (null != issuesAndCommand && !issuesAndCommand.isEmpty()) {
        break;
      }
    }
    Context context = new Context();
    context.setSelectedIssues(issuesAndCommand.getIssues());

    message = issuesAndCommand.getCommand();
    ((JabberBotStateImpl) DnqUtils.getPersistentClassInstance(state, "JabberBotState")).cleanExpiredParams(state);
    int commentStartIndex = message.toLowerCase().indexOf(COMMENT);
    String comment = null;
    if (commentStartIndex != -1) {
      // Example: for "fixed comment done" the index is 6, so the comment starts at 6+7+1=14 and is
      // "done", and the command keeps "fixed comment" (characters 0 to 13). For "fixed comment"
      // with nothing after it, 14 exceeds the length 13, and Math.min gives an empty comment
      // instead of an out-of-range index.
      comment = message.substring(Math.min(commentStartIndex + COMMENT.length() + 1, message.length()));
      message = message.substring(0, commentStartIndex + COMMENT.length());
    }
    // With no command text the user gets a usage hint built from the selected issue ids, or a
    // generic XX-1 example when no issue was found.
    if (message == null || message.length() == 0) {
      if (!QueryOperations.isEmpty(context.getSelectedIssues())) {
        ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser("Command required. For example type:<br/> " + IterableUtils.join(Sequence.fromIterable(context.getSelectedIssues()).select(new ISelector<Entity, String>() {
          public String select(Entity issue) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
          }
        }), ", ") + " fixed <br/>" + "To view help, type /help or /?");
      } else {
        ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser("Command required. For example type:<br/> XX-1 fixed <br/>" + JabberMessageListener.GET_HELP_MESSAGE);
      }
      return true;
    }

    // A list that parses without errors but holds no commands gets no reply at all.
    ICommandList commandList = CommandUtil.parse(message, context);
    if (commandList.hasErrors()) {
      processCommandListWithError(commandList, message, context);
    } else if (Sequence.fromIterable((Iterable<ICommand>) commandList.getCommands()).isNotEmpty()) {
      processCorrectCommandList(commandList, comment, issuesAndCommand.getAdditionalMessage(), context);
    }
    return true;
  }

  /**
   * Builds one reply from the text of the first error cell, up to MAX_SUGGESTIONS completions
   * offered for it, and a pointer to help.
   */
  void processCommandListWithError(ICommandList commandList, String body, Context context) {
    ICell firstErrorCell = Sequence.fromIterable((Iterable<ICell>) commandList.getCells()).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell _it) {
        return _it.isError();
      }
    }).first();

    // Special case: command is incomplete
    if (firstErrorCell.getClass() == UnexpectedEofCell.class) {
      // The body is reparsed with a trailing space and the first error of the new parse is used,
      // so suggestions refer to the position after the incomplete input.
      body += " ";
      commandList = CommandUtil.parse(body, context);
      firstErrorCell = Sequence.fromIterable((Iterable<ICell>) commandList.getCells()).where(new IWhereFilter<ICell>() {
        public boolean accept(ICell _it) {
          return _it.isError();
        }
      }).first();
    }

    final Wrappers._T<String> suggestions = new Wrappers._T<String>("");

    // Suggestions are first requested at the cell's end; if there are none, the loop moves the
    // cursor back one character at a time until some appear or the cell start is reached.
    Iterable<SuggestItem> suggestionsSequence = Sequence.fromIterable(((Iterable<SuggestItem>) firstErrorCell.getSuggestions(firstErrorCell.getEnd()))).take(JabberMessageListener.MAX_SUGGESTIONS);
    try {
      for (int cursor = firstErrorCell.getEnd(); Sequence.fromIterable(suggestionsSequence).isEmpty() && cursor > firstErrorCell.getStart(); cursor--) {
        suggestionsSequence = Sequence.fromIterable(((Iterable<SuggestItem>) firstErrorCell.getSuggestions(cursor))).take(JabberMessageListener.MAX_SUGGESTIONS);
      }
    } catch (Throwable t) {
      // A failure during the backward search is only logged; the reply is still sent with the
      // suggestions held at that point.
      if (log.isWarnEnabled()) {
        log.warn("Problems generating suggestions for jabber bot", t);
      }
    }
    Sequence.fromIterable(suggestionsSequence).visitAll(new IVisitor<SuggestItem>() {
      public void visit(SuggestItem _it) {
        suggestions.value += _it.getOption() + " (" + _it.getDescription() + ")<br/>";
      }
    });

    ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(firstErrorCell.getText() + ((ApplyCommandToIssuesProcessor.isNotEmpty(suggestions.value) ? ". Possible options:<br/>" + suggestions.value : "")) + "<br/>" + ((ApplyCommandToIssuesProcessor.isEmpty(suggestions.value) ? "You " : "Or you ")) + "can type /help or /? to view help.");
  }

  /**
   * Runs a list that parsed cleanly, adds the comment to each selected issue, commits, and reports
   * which commands were applied to which issues.
   */
  void processCorrectCommandList(ICommandList commandList, final String comment, String additionalMessage, Context context) {
    // Ids are read before execution, so the reply names the issues as they were selected before
    // the command ran.
    Collection<String> issueIds = Sequence.fromIterable(context.getSelectedIssues()).select(new ISelector<Entity, String>() {
      public String select(Entity i) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i);
      }
    }).toListSequence();
    try {
      // The message of a LogicException goes to the user verbatim; any other failure is logged and
      // answered with a generic text. Both cases return before the comment is added and before the
      // commit.
      commandList.execute();
    } catch (LogicException e) {
      ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(e.getMessage());
      return;
    } catch (Throwable t) {
      if (log.isErrorEnabled()) {
        log.error("Problems applying command", t);
      }
      ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser("Cannot apply your command because of exception.<br/>" + JabberMessageListener.GET_HELP_MESSAGE);
      return;
    }
    // No comment is added when the list contains an issue deletion.
    if (comment != null && !CommandUtil.isCommandListWithDeleteIssue(commandList)) {
      Sequence.fromIterable(context.getSelectedIssues()).visitAll(new IVisitor<Entity>() {
        public void visit(Entity _it) {
          ((IssueImpl) DnqUtils.getPersistentClassInstance(_it, "Issue")).addComment(comment, _it);
        }
      });
    }
    // Commits the changes in the session the listener opened before the reply is built.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // Example: issues A-1 and A-2 give "Command successfully applied to issues A-1, A-2", then one
    // line per valid command, then the splitter's additional message if it is non-empty; a single
    // issue gets "issue" without the s.
    final Wrappers._T<String> commandsResultDescr = new Wrappers._T<String>("");
    Sequence.fromIterable((Iterable<ICommand>) CommandUtil.getValidCommands(commandList)).visitAll(new IVisitor<ICommand>() {
      public void visit(ICommand cmd) {
        commandsResultDescr.value += ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).commandToString(cmd) + "<br/>";
      }
    });
    ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser("Command successfully applied to issue" + ((CollectionSequence.fromCollection(issueIds).count() > 1 ? "s " : " ")) + IterableUtils.join(CollectionSequence.fromCollection(issueIds), ", ") + "<br/>" + commandsResultDescr.value + (((additionalMessage != null && additionalMessage.length() > 0) ? "<br/>" + additionalMessage : "")));
  }

  public List<MessageSplitter> getSplitters() {
    return mySplitters;
  }

  public void setSplitters(List<MessageSplitter> value) {
    mySplitters = value;
  }

  /**
   * A null result counts as no error, so the loop moves on to the next splitter.
   */
  private static boolean isErrorResult(IssuesAndCommand it) {
    if (null != it) {
      return it.isError();
    }
    return false;
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Together with isNotEmpty, chooses the wording of the error reply: with suggestions it says "Or
   * you", without them "You".
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

}
