/*
 * Writes a state machine's event processing to a commons-logging log as an indented trace. The
 * trace is bracketed by "{" and "}" lines around each event, each action and each onEnter or
 * onExit body. Found transitions log at debug level and everything else at trace, and each call
 * checks the level first.
 */
package jetbrains.mps.baseLanguage.stateMachine.runtime.logger;

import jetbrains.mps.baseLanguage.stateMachine.runtime.listener.AbstractEventProcessorListener;
import jetbrains.mps.baseLanguage.stateMachine.runtime.listener.EventContext;
import jetbrains.mps.baseLanguage.stateMachine.runtime.listener.Transition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the raw listener type, so the state parameters erase to Object; the unchecked warning
 * that causes is suppressed here.
 */
@SuppressWarnings(value = {"unchecked"})
public class LoggingEventProcessorListener extends AbstractEventProcessorListener {
  // One static log is shared by every instance, so all instances write to the same logger
  // category.
  protected static Log log = LogFactory.getLog(LoggingEventProcessorListener.class);

  public LoggingEventProcessorListener() {
    super();
  }

  public void eventProcessingStarted(EventContext eventContext) {
    // The level check skips the string concatenation and toString calls entirely when trace output
    // is off.
    if (log.isTraceEnabled()) {
      // For event start(a=1) on a Door in state Closed, this logs "start(a=1) -> Door:Closed {".
      log.trace(eventContext.getEventString() + " -> " + eventContext.getConfigString() + " {");
    }
  }

  public void eventProcessingFinished(EventContext eventContext) {
    if (log.isTraceEnabled()) {
      // Logs the closing brace with the configuration after processing, followed by a blank line
      // that separates events.
      log.trace("} " + eventContext.getConfigString() + "\n");
    }
  }

  public void enterState(EventContext eventContext, Object toState) {
    if (log.isTraceEnabled()) {
      log.trace("  -> " + toState);
    }
  }

  public void exitState(EventContext eventContext, Object fromState) {
    if (log.isTraceEnabled()) {
      log.trace("  " + fromState + " ->");
    }
  }

  public void testTransition(EventContext eventContext, Transition transition) {
    if (log.isTraceEnabled()) {
      log.trace("  [?] " + transition.toTransitionString());
    }
  }

  // Uses debug instead of trace, so chosen transitions still appear when only debug output is
  // enabled.
  public void foundTransition(EventContext eventContext, Transition transition) {
    if (log.isDebugEnabled()) {
      log.debug("  [!] " + transition.toTransitionString());
    }
  }

  public void eventSkipped(EventContext eventContext) {
    if (log.isTraceEnabled()) {
      // Marks an event that produced no transition with "[x]", in contrast to "[?]" for a tested
      // transition and "[!]" for a found one.
      log.trace("  [x] " + eventContext.getEventString());
    }
  }

  public void beforeAction(EventContext eventContext, Transition transition) {
    if (log.isTraceEnabled()) {
      // Opens a block that afterAction's "}" closes. The enter and exit pairs below follow the
      // same pattern.
      log.trace("  do {");
    }
  }

  public void afterAction(EventContext eventContext, Transition transition) {
    if (log.isTraceEnabled()) {
      log.trace("  }");
    }
  }

  public void beforeOnEnter(EventContext eventContext, Object toState) {
    if (log.isTraceEnabled()) {
      log.trace("  enter do {");
    }
  }

  public void afterOnEnter(EventContext eventContext, Object toState) {
    if (log.isTraceEnabled()) {
      log.trace("  }");
    }
  }

  public void beforeOnExit(EventContext eventContext, Object fromState) {
    if (log.isTraceEnabled()) {
      log.trace("  exit do {");
    }
  }

  public void afterOnExit(EventContext eventContext, Object fromState) {
    if (log.isTraceEnabled()) {
      log.trace("  }");
    }
  }
}
