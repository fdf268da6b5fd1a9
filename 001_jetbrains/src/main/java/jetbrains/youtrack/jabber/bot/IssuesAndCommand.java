/*
 * Holds one splitter result. It carries either an error message, or the issues together with the
 * command text meant for them, plus an optional note appended to the success reply.
 */
package jetbrains.youtrack.jabber.bot;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssuesAndCommand {
  private Collection<Entity> issues;
  private String myCommand;
  private String myErrorMessage;
  private String myAdditionalMessage;

  /**
   * Leaves issues and command null; tryProcess checks isError before it reads them.
   */
  public IssuesAndCommand(String errorMessage) {
    setErrorMessage(errorMessage);
  }

  public IssuesAndCommand(Iterable<Entity> issues, String command) {
    this.issues = Sequence.fromIterable(issues).toListSequence();
    setCommand(command);
  }

  public Iterable<Entity> getIssues() {
    return issues;
  }

  /**
   * A result is an error exactly when an error message was set, whatever else it holds.
   */
  public boolean isError() {
    return this.getErrorMessage() != null;
  }

  public boolean isEmpty() {
    return QueryOperations.isEmpty(issues);
  }

  public String getCommand() {
    return myCommand;
  }

  private void setCommand(String value) {
    myCommand = value;
  }

  public String getErrorMessage() {
    return myErrorMessage;
  }

  private void setErrorMessage(String value) {
    myErrorMessage = value;
  }

  public String getAdditionalMessage() {
    return myAdditionalMessage;
  }

  public void setAdditionalMessage(String value) {
    myAdditionalMessage = value;
  }
}
