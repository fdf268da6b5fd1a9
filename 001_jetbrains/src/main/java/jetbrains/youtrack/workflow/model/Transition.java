/*
 * Holds one transition's event, optional guard, action and target state, and evaluates the guard
 * on request.
 */
package jetbrains.youtrack.workflow.model;

/**
 * A transition on an event; a null target means an internal transition.
 */
public class Transition {
  private Event myEvent;
  private Guard myGuard;
  private Action myAction;
  private State myTarget;

  public Transition(Event event, Guard guard, Action action, State target) {
    myEvent = event;
    myGuard = guard;
    myAction = action;
    myTarget = target;
  }

  /**
   * A transition without a guard always matches; otherwise its guard decides from the context.
   */
  public boolean matches(EventContext context) {
    return myGuard == null || myGuard.guard(context);
  }

  public Event getEvent() {
    return myEvent;
  }

  public Action getAction() {
    return myAction;
  }

  public State getTarget() {
    return myTarget;
  }
}
