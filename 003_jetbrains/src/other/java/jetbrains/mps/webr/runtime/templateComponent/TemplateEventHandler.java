/*
 * Binds an interned event name to an optional action and an optional access check. handle runs the
 * check first and throws SecurityException when it answers false; otherwise it runs the action,
 * and with no action it does nothing.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.core.util.StringInterner;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class TemplateEventHandler {
  private String eventName;
  private _FunctionTypes._void_P0_E0 handler;
  private _FunctionTypes._return_P0_E0<? extends Boolean> securityConstraint;

  public TemplateEventHandler(String eventName) {
    // Interning lets handlers for the same event name share one String instance.
    this.eventName = StringInterner.intern(eventName);
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 handler) {
    this(eventName);
    this.handler = handler;
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 handler, _FunctionTypes._return_P0_E0<? extends Boolean> securityConstraint) {
    this(eventName, handler);
    this.securityConstraint = securityConstraint;
  }

  public void handle() {
    // With no constraint set, access is allowed.
    if (null != securityConstraint && !securityConstraint.invoke()) {
      throw new SecurityException("No access rights for event [" + this.eventName + "]");
    }
    if (null != handler) {
      handler.invoke();
    }
  }

  public String getEventName() {
    return eventName;
  }
}
