/*
 * Turns an exception raised during page event handling into UI feedback. It searches the cause
 * chain for a workflow failure and lets the framework utility decide first. If the framework
 * claims the exception, the original is rethrown. Otherwise a required-field failure notifies that
 * field's registered editor through ComponentCallback, and the caller's refresh callback is run
 * with the issue the failure names. refreshIssue may be null, in which case nothing is refreshed.
 */
package jetbrains.charisma.smartui.executor;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.ExceptionHandlingUtil;

/**
 * Handles an exception raised while a page handled an event. A workflow rule that failed is shown
 * to the user as an error, the editor of a required field that was left empty is told, and the
 * page then refreshes the issue the rule stopped on; any other exception goes the framework's way.
 */
public class WorkflowExceptionHandler {
  private WorkflowExceptionHandler() {
  }

  public static void handle(Throwable exception, _FunctionTypes._void_P1_E0<? super Entity> refreshIssue) {
    WorkflowException workflowException = findWorkflowException(exception);
    // The framework is shown the workflow exception found in the chain when there is one, so a
    // wrapped workflow failure is judged as itself. Otherwise it sees the original exception.
    Throwable toHandle = (workflowException != null ? workflowException : exception);
    // When the utility returns true, the original exception, not the unwrapped one, propagates.
    // Unchecked exceptions are rethrown as they are, and checked ones are wrapped in a
    // RuntimeException.
    if (ExceptionHandlingUtil.handleException(toHandle)) {
      if (exception instanceof RuntimeException) {
        throw (RuntimeException) exception;
      }
      throw new RuntimeException(exception);
    }
    // Only a required-field failure that names an issue reaches the field editor. The editor
    // receives the exception's message for the field it names.
    if (workflowException instanceof FieldRequiredException && workflowException.getIssue() != null) {
      ComponentCallback.getCallback(workflowException.getIssue()).fire(((FieldRequiredException) workflowException).getFieldName(), workflowException.getMessage());
    }
    // The refresh runs for any workflow failure, including after the field notification above. The
    // issue passed may be null if the exception names none.
    if (workflowException != null && refreshIssue != null) {
      refreshIssue.invoke(workflowException.getIssue());
    }
  }

  private static WorkflowException findWorkflowException(Throwable exception) {
    // Walks from the outermost exception inward and returns the first WorkflowException found. The
    // walk stops when the cause is null or points back to the same throwable, which guards against
    // a self-referencing cause.
    for (Throwable t = exception; t != null; t = (t.getCause() == t ? null : t.getCause())) {
      if (t instanceof WorkflowException) {
        return (WorkflowException) t;
      }
    }
    return null;
  }
}
