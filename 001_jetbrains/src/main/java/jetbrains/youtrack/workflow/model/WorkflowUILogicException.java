/*
 * Carries two texts for one failure: the header goes to the base exception as its message along
 * with the cause, and the HTML text is kept separately for the page.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

/**
 * A workflow failure during a web request: a plain header as the message, and an HTML text for
 * the page.
 */
public class WorkflowUILogicException extends LogicException {
  private final String htmlMessage;

  public WorkflowUILogicException(String header, String htmlMessage, RuntimeException cause) {
    super(header, cause);
    this.htmlMessage = htmlMessage;
  }

  public String getHtmlMessage() {
    return htmlMessage;
  }
}
