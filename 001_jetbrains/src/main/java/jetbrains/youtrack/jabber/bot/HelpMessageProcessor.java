/*
 * Answers "/help" or "/?" with a fixed syntax summary sent to the current user.
 */
package jetbrains.youtrack.jabber.bot;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class HelpMessageProcessor extends HardcodedMessageProcessor {

  /**
   * Lines are joined with <br/>, like the other bot replies.
   */
  private static String HELP_TEXT = "Command syntax: [issueID] command [comment comment's text].<br/>"
          + "For example: txt-1 open Critical Fix version 4.2 comment Should be fixed in 4.2<br/>"+
          "To search for issues, type your query starting with \"/\". For example: /#Unresolved priority: Major, Critical<br/>"+
          "To get issue details, type \"/\" followed by it's ID. For example: /TST-154";

  /**
   * Only these exact strings match; the listener trims the message first, so surrounding spaces do
   * not prevent a match.
   */
  public Iterable<String> getPossibleMssages() {
    return Sequence.fromArray(new String[] { "/help", "/?" });
  }

  protected void internalProcess(String message) {
    ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(HELP_TEXT);
  }

}
