/*
 * Declares the hooks that an event processor calls while it handles an event. Each hook receives
 * the EventContext for that event, plus the state being entered or left, or the transition
 * concerned. The hooks come in before/after or start/finish pairs that bracket a step.
 */
package jetbrains.mps.baseLanguage.stateMachine.runtime.listener;

/**
 * Implementations that need only a few hooks can extend AbstractEventProcessorListener instead of
 * implementing every method.
 */
public interface EventProcessorListener<SMClass, State> {
  // start / stop events
  public void eventProcessingStarted(EventContext<SMClass, State> eventContext);

  public void eventProcessingFinished(EventContext<SMClass, State> eventContext);

  // enter / exit state
  public void enterState(EventContext<SMClass, State> eventContext, State toState);

  public void exitState(EventContext<SMClass, State> eventContext, State fromState);

  // find / skip transition 
  public void testTransition(EventContext<SMClass, State> eventContext, Transition<State> transition);

  /**
   * This takes the same Transition as testTransition. The logging implementation reports it at
   * debug level, while every other hook logs at trace.
   */
  public void foundTransition(EventContext<SMClass, State> eventContext, Transition<State> transition);

  /**
   * Unlike the transition hooks, this gets no Transition, only the context of the event that was
   * skipped.
   */
  public void eventSkipped(EventContext<SMClass, State> eventContext);

  // action / transition
  public void beforeAction(EventContext<SMClass, State> eventContext, Transition<State> transition);

  /**
   * afterAction pairs with beforeAction on the same transition, so a listener can bracket the
   * action's output.
   */
  public void afterAction(EventContext<SMClass, State> eventContext, Transition<State> transition);

  // enter
  public void beforeOnEnter(EventContext<SMClass, State> eventContext, State toState);

  public void afterOnEnter(EventContext<SMClass, State> eventContext, State toState);

  // exit
  public void beforeOnExit(EventContext<SMClass, State> eventContext, State fromState);

  /**
   * afterOnExit pairs with beforeOnExit for the state being left, just as the onEnter pair does
   * for the state being entered.
   */
  public void afterOnExit(EventContext<SMClass, State> eventContext, State fromState);

}
