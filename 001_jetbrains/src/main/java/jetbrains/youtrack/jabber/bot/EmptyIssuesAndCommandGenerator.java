/*
 * A splitter that ignores the message and always yields no issues and an empty command, which
 * ApplyCommandToIssuesProcessor answers with a "Command required" hint.
 */
package jetbrains.youtrack.jabber.bot;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class EmptyIssuesAndCommandGenerator implements MessageSplitter {

  public IssuesAndCommand splitMessage(String message, Entity state) {
    return new IssuesAndCommand(QueryOperations.empty("Issue"), "");
  }

}
