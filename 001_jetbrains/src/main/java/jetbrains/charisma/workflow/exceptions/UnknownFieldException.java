/*
 * Carries the entity type and field name that were not found, and builds the message from them,
 * for example "Unknown field Issue.Priority".
 */
package jetbrains.charisma.workflow.exceptions;

/**
 * A workflow refers to a field that the entity (usually an issue) does not have.
 */
public class UnknownFieldException extends WorkflowException {
  private final String entityType;
  private final String fieldName;

  public UnknownFieldException(String entityType, String fieldName) {
    super(null, null, "Unknown field " + entityType + "." + fieldName);
    this.entityType = entityType;
    this.fieldName = fieldName;
  }

  public String getEntityType() {
    return entityType;
  }

  public String getFieldName() {
    return fieldName;
  }

  /**
   * True for fields of issues (predefined or custom).
   */
  public boolean isIssueField() {
    // Exact, case-sensitive match on the two type names; any other type, including null, gives
    // false.
    return "Issue".equals(entityType) || "IssueCustomField".equals(entityType);
  }
}
