/*
 * Pairs an event name with an optional handler and an optional security check: handle runs the
 * check first, logs a warning and throws SecurityException when it returns false, and otherwise
 * invokes the handler if there is one.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.util.StringInterner;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateEventHandler {
  protected static Log log = LogFactory.getLog(TemplateEventHandler.class);

  private String eventName;
  private _FunctionTypes._void_P0_E0 handler;
  private _FunctionTypes._return_P0_E0<? extends Boolean> securityConstraint;

  public TemplateEventHandler(String eventName) {
    // The name is interned, so handlers sharing an event name share one string.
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
    // A null constraint means no check; with no handler, an allowed event does nothing.
    if (securityConstraint != null && !securityConstraint.invoke()) {
      if (log.isWarnEnabled()) {
        log.warn("No access rights for event [" + eventName + "]");
      }
      throw new SecurityException("You have not enough permissions to perform the operation. Try to reload the page and check if you " +
          "are logged in. If it doesn't help, please consult with your server's administrator.");
    }

    if (handler != null) {
      handler.invoke();
    }
  }

  public String getEventName() {
    return eventName;
  }
}
