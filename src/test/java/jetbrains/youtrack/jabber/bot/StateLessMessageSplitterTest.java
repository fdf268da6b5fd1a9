/*
 * Tests the chat bot's message splitter: first the pure split of leading issue ids from the
 * trailing command, which needs no server, then the error answer for an unknown id. That second
 * case starts the server and runs in a transaction because it looks the issue up.
 */
package jetbrains.youtrack.jabber.bot;

import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.Test;

/**
 * A chat message of the Jabber bot split into the issue ids it names and the command or
 * search text that follows, and the answer the bot builds for an id it does not know.
 */
public class StateLessMessageSplitterTest {
  /**
   * Both parts are compared with the message as the failure text, so a failing case names its
   * input.
   */
  private static void assertSplit(String message, List<String> ids, String command) {
    Tuples._2<Iterable<String>, String> split = new StateLessMessageSplitter().splitIssuesIdsAndCommands(message);
    Assert.assertEquals(message, ids, Sequence.fromIterable(split._0()).toListSequence());
    Assert.assertEquals(message, command, split._1());
  }

  @Test
  public void splitsLeadingIssueIdsFromCommand() {
    // Ids may be separated by a comma or spaces, and the extra spaces are not kept in the command.
    assertSplit("ABC-1, DEF-2  fixed", Arrays.asList("ABC-1", "DEF-2"), "fixed");
    assertSplit("ABC-1", Arrays.asList("ABC-1"), "");
    // An id that is not at the start is not taken; the whole text becomes the command.
    assertSplit("for ABC-1", Arrays.<String>asList(), "for ABC-1");
    // One malformed token makes the splitter take no ids at all, even the valid "ABC-1" before it.
    assertSplit("ABC-1 DEF-2x", Arrays.<String>asList(), "ABC-1 DEF-2x");
  }

  @Test
  public void unknownIssueIsAnsweredWithHelp() throws Exception {
    // Only this test needs the server, which is started here instead of in a class set-up.
    ProgramServer.startWithBeans();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssuesAndCommand result = new StateLessMessageSplitter().splitMessage("NOPE-7 fixed", null);
        Assert.assertTrue(result.isError());
        Assert.assertTrue(result.getErrorMessage(), result.getErrorMessage().contains("NOPE-7"));
        Assert.assertTrue(result.getErrorMessage(), result.getErrorMessage().endsWith(JabberMessageListener.getHelpMessage()));
      }
    });
  }
}
