/*
 * Starts the program server once, then each test parses command text with CommandUtil.parse
 * against a fresh Context inside a transaction and inspects the resulting command list. The tests
 * look at its errors, the valid commands and their executors, the cells, and the suggestions.
 * suggest has no transaction of its own, so it is only called from inside _Txn.run.
 */
package jetbrains.charisma.smartui.commands;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The issue command language through CommandUtil over the program's prefix trees, behind the
 * licence check (the default link types are made and the trees filled as the program's start does
 * after it). Without a licence no user or issue exists, so commands are parsed for no selected
 * issue and not applied.
 */
public class CommandLanguageTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  @Test
  public void commandParsesIntoItsExecutor() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A new Context selects no issue, so the command is parsed but never applied.
        ICommandList commands = CommandUtil.parse("vote", new Context());
        Assert.assertFalse(commands.getDebugDescription(), commands.hasErrors());
        // Exactly one valid command is expected, and its executor decides which action "vote" maps
        // to.
        List<ICommand> valid = Sequence.fromIterable(CommandUtil.getValidCommands(commands)).toListSequence();
        Assert.assertEquals(1, valid.size());
        Assert.assertTrue(valid.get(0).getCommandExecutor() instanceof VoteIssueCommandExecutor);
      }
    });
  }

  @Test
  public void workCommandTakesADuration() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ICommandList commands = CommandUtil.parse("work 1h", new Context());
        Assert.assertFalse(commands.getDebugDescription(), commands.hasErrors());
        Assert.assertTrue(Sequence.fromIterable(commands.getCommands()).first() instanceof AddWorkItemCommand);
      }
    });
  }

  @Test
  public void unknownWordIsUnderlinedAsAnError() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ICommandList commands = CommandUtil.parse("vote frobnicate", new Context());
        Assert.assertTrue(commands.hasErrors());
        ICell error = Sequence.fromIterable(commands.getCells()).last();
        Assert.assertEquals(ICell.ERROR_TYPE, error.getType());
        // "vote " is 5 characters long, so the unknown word starts at index 5, and its 10 letters
        // end the cell at 5 + 10 = 15.
        Assert.assertEquals(5, error.getStart());
        Assert.assertEquals(15, error.getEnd());
        // The error in the second word does not stop the valid first word from still producing the
        // vote executor.
        Assert.assertTrue(Sequence.fromIterable(CommandUtil.getValidCommands(commands)).first().getCommandExecutor() instanceof VoteIssueCommandExecutor);
      }
    });
  }

  /**
   * The options as they come.
   */
  private static String suggest(String command) {
    List<String> options = new ArrayList<String>();
    // The caret is placed at the end of the text, for example at 3 for "unv", so the options are
    // for the last word typed.
    for (SuggestItem item : CommandUtil.suggest(CommandUtil.parse(command, new Context()), command.length(), 10)) {
      options.add(item.getOption());
    }
    // List.toString writes the options in their original order inside brackets, which is the form
    // the assertions compare against.
    return options.toString();
  }

  /**
   * Link types are commands under both of their role names.
   */
  @Test
  public void suggestsCommandsForTheWordAtTheCaret() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertEquals("[unvote]", suggest("unv"));
        // "depends on" and "is required for" are the two role names of one link type, and each of
        // them is suggested as a command.
        Assert.assertEquals("[depends on]", suggest("depe"));
        Assert.assertEquals("[is required for]", suggest("is requ"));
      }
    });
  }

  /**
   * The command dialog and REST parse for a query's issues or for none (noIssuesContext).
   */
  @Test
  public void deleteWithNoSelectedIssueIsChecked() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ICommandList commands = CommandUtil.parse("delete", new Context());
        Assert.assertFalse(commands.hasErrors());
        // Even with no issue selected, the parsed list is still recognised as one that contains a
        // delete.
        Assert.assertTrue(CommandUtil.isCommandListWithDeleteIssue(commands));
      }
    });
  }
}
