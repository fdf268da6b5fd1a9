/*
 * Base exception for workflow failures, carrying the issue entity and a ruleFqName string beside a
 * LogicException message; both shorter constructors delegate to the four-argument one.
 */
package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;

public class WorkflowException extends LogicException {
  private String ruleFqName;
  protected Entity issue;

  public WorkflowException(Entity issue, String ruleFqName, String message) {
    this(issue, ruleFqName, message, null);
  }

  public WorkflowException(Entity issue, String ruleFqName, Exception e) {
    // Reuses the cause's message, so e must be non-null.
    this(issue, ruleFqName, e.getMessage(), e);
  }

  public WorkflowException(Entity issue, String ruleFqName, String message, Exception e) {
    super(message, e);
    this.ruleFqName = ruleFqName;
    this.issue = issue;
  }

  public Entity getIssue() {
    return issue;
  }
}
