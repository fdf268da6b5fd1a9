/*
 * Workflow exception that records which required field was missing, kept apart from the message
 * text.
 */
package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;

public class FieldRequiredException extends WorkflowException {
  private final String fieldName;

  public FieldRequiredException(Entity issue, String ruleFqName, String fieldName) {
    // The default message is built from the name: fieldName "Summary" gives "Summary is required".
    super(issue, ruleFqName, fieldName + " is required");
    this.fieldName = fieldName;
  }

  public FieldRequiredException(Entity issue, String ruleFqName, String fieldName, String message) {
    super(issue, ruleFqName, message);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
