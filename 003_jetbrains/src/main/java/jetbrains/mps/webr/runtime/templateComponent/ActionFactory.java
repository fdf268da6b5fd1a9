/*
 * Abstract factory, identified by a fixed controller name, that builds an ActionController for a
 * window from a request parameter string.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionFactory {
  private String controllerName;

  protected ActionFactory(String controllerName) {
    this.controllerName = controllerName;
  }

  public abstract ActionController createAction(String windowId, String requestParameterStr);

  public String getControllerName() {
    return controllerName;
  }

  /**
   * Grants access by default; subclasses override this to restrict it.
   */
  public boolean hasAccess() {
    return true;
  }
}
