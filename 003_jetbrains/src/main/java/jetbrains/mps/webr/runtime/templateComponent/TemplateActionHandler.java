/*
 * Event handler holding a ResponseAction that subclasses set; it stays null until one assigns it.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.runtime.response.ResponseAction;

public abstract class TemplateActionHandler extends TemplateEventHandler {
  protected ResponseAction responseAction;

  public TemplateActionHandler(String eventName) {
    super(eventName);
  }

  public ResponseAction getResponseAction() {
    return responseAction;
  }
}
