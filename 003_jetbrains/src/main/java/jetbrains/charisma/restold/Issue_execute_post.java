/*
 * Handles a POST that runs a command string, and optionally adds a comment, against one issue at
 * /execute/{id}. process builds a Context whose selection is only that issue and parses the
 * "command" input into a command list. It appends a comment command when a "comment" input is
 * given. If any command failed to parse, the whole request is rejected with status 400; otherwise
 * the list is executed and committed through the current transient session. doAction then writes
 * <ok/>.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.commands.AddCommentCommandExecutor;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.CommentCell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.OneCellCommand;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;

public class Issue_execute_post extends Issue_Resource {

  protected Entity issue;

  @Override
  String processUrl(String path) {
    path = super.processUrl(path);
    if(path.startsWith("/execute")) {
      // Strips "/execute" (8 characters) and the separator before taking the id segment.
      path = path.substring(8);
      path = path.substring(1);
      int res_idx = path.indexOf('/');
      String res_val;
      if(res_idx >= 0) {
        res_val = path.substring(0, res_idx);
        path = path.substring(res_idx);
      } else {
        res_val = path;
        path = null;
      }
      issue = issueById(res_val);

      return path;
    } else {
      return null;
    }
  }

  @Override
  public void before() {
    this.mustBeLoggedIn.before();
    super.before();
  }

  public void process() {
    StringBuilder errors = new StringBuilder();
    String issueCommand = ControllerOperations.<String>getLabeledInputValue("command", String.class);
    if (issueCommand == null) {
      // An absent command becomes a single space, so CommandUtil.parse always receives a string,
      // for instance when only a comment is sent.
      issueCommand = " ";
    }

    Context context = new Context();
    // The selection is a lazy one-element sequence yielding the issue field each time it is
    // iterated. Its state machine goes from 0 to 2, yields and moves to 1, then finishes.
    Iterable<Entity> selectedIssues = Sequence.<Entity>fromClosure(new ISequenceClosure<Entity>() {

      public Iterable<Entity> iterable() {
        return new Iterable<Entity>() {

          public Iterator<Entity> iterator() {
            return new YieldingIterator<Entity>() {

              private int __CP__ = 0;

              @Override
              protected boolean moveToNext() {
                while (true) {
                  switch (__CP__) {
                    case -1:
                      assert false : "Internal error";
                      return false;
                    case 0:
                      __CP__ = 2;
                      continue;
                    case 2:
                      __CP__ = 1;
                      yield(issue);
                      return true;
                    default:
                      return false;  //finish
                  }
                }
              }
            };
          }
        };
      }
    });
    context.setSelectedIssues(selectedIssues);

    ICommandList commandList = CommandUtil.parse(issueCommand, context);
    // Comments of one character or fewer are ignored. With no "group" input the comment goes to
    // the all-users group; otherwise the group is looked up by the given value.
    if (ControllerOperations.<String>getLabeledInputValue("comment", String.class) != null && ControllerOperations.<String>getLabeledInputValue("comment", String.class).length() > 1) {
      Entity userGroup = null;
      if (ControllerOperations.<String>getLabeledInputValue("group", String.class) == null) {
        userGroup = UserGroupImpl.getAllUsersGroup();
      } else {
        userGroup = UserGroupImpl.findUserGroup(ControllerOperations.<String>getLabeledInputValue("group", String.class));
      }
      AddCommentCommandExecutor commentExecutor = new AddCommentCommandExecutor(ControllerOperations.<String>getLabeledInputValue("comment", String.class), userGroup);
      // The comment command joins the parsed list, so it runs together with the other commands in
      // execute and is skipped when any of them has an error.
      commandList.addCommand(new OneCellCommand<CommentCell>(commandList, new CommentCell(), commentExecutor));
    }
    // Each command flagged as an error adds one "Unknown command: <text>" line. The RestException
    // carries them all with status 400, so nothing executes.
    if (commandList.hasErrors()) {
      for (ICommand c : Sequence.<ICommand>fromIterable(commandList.getCommands())) {
        if (c.isError()) {
          errors.append("Unknown command: " + c.getText() + "\n");
        }
      }
      throw new RestException(errors.toString(), 400);
    }
    commandList.execute();
    // Unlike the customField resource, this uses whatever transient session is current and neither
    // opens nor closes one.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  @Override
  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    process();
    new PrintStream(response.getOutputStream()).print("<ok/>");
  }

  /**
   * Path check without side effects: "/execute/ABC-12/x" returns "/x", "/execute/ABC-12" returns
   * "", and a missing separator gives null.
   */
  public static String test(String path) {
    if (path==null) return null;
    if (path.startsWith("/execute")) {
      path = path.substring(8);
      if(path.charAt(0) == '/') {
        path = path.substring(1);
        int res_idx = path.indexOf('/');
        if(res_idx >= 0) {
          path = path.substring(res_idx);
        } else {
          path = "";
        }
      } else {
        return null;
      }

      return path;
    } else {
      return null;
    }
  }

  public static String calculateUrl(String issue) {
    StringBuilder sb = new StringBuilder();
    sb.append("/" + issue);
    return sb.toString();
  }
}
