/*
 * Workflow exception for a failed assertion that adds no state of its own and passes each of its
 * three constructor forms straight to WorkflowException.
 */
package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;

public class AssertException extends WorkflowException {

  public AssertException(Entity issue, String ruleFqName, String message) {
    super(issue, ruleFqName, message);
  }

  public AssertException(Entity issue, String ruleFqName, Exception e) {
    super(issue, ruleFqName, e);
  }

  public AssertException(Entity issue, String ruleFqName, String message, Exception e) {
    super(issue, ruleFqName, message, e);
  }
}
