/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it cares
 * about and inherits no-ops for the rest. The type parameters for the state-machine object and its
 * state pass straight through to the interface.
 */
package jetbrains.mps.baseLanguage.stateMachine.runtime.listener;

public abstract class AbstractEventProcessorListener<SMClass, State> implements EventProcessorListener<SMClass, State> {
  /**
   * The constructor is protected because the class is abstract: only subclasses such as the
   * logging listener create instances, and each one can start from the no-op bodies.
   */
  protected AbstractEventProcessorListener() {
  }

  @Override
  public void eventProcessingStarted(EventContext<SMClass, State> eventContext) {
  }

  @Override
  public void eventProcessingFinished(EventContext<SMClass, State> eventContext) {
  }

  @Override
  public void enterState(EventContext<SMClass, State> eventContext, State toState) {
  }

  @Override
  public void exitState(EventContext<SMClass, State> eventContext, State fromState) {
  }

  @Override
  public void testTransition(EventContext<SMClass, State> eventContext, Transition<State> transition) {
  }

  @Override
  public void foundTransition(EventContext<SMClass, State> eventContext, Transition<State> transition) {
  }

  @Override
  public void eventSkipped(EventContext<SMClass, State> eventContext) {
  }

  @Override
  public void beforeAction(EventContext<SMClass, State> eventContext, Transition<State> transition) {
  }

  @Override
  public void afterAction(EventContext<SMClass, State> eventContext, Transition<State> transition) {
  }

  @Override
  public void beforeOnEnter(EventContext<SMClass, State> eventContext, State toState) {
  }

  @Override
  public void afterOnEnter(EventContext<SMClass, State> eventContext, State toState) {
  }

  @Override
  public void beforeOnExit(EventContext<SMClass, State> eventContext, State fromState) {
  }

  @Override
  public void afterOnExit(EventContext<SMClass, State> eventContext, State fromState) {
  }
}
