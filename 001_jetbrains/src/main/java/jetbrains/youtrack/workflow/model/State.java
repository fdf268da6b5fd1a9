/*
 * Base class for the states of a hierarchical state machine. Each state maps an event to an
 * ordered list of transitions, each with an optional guard, action and target. A state also holds
 * optional enter and exit actions and a link to its enclosing composite state. findTransition
 * walks outward from this state through its super states, adding exit actions to the caller's list
 * as it goes. It takes the first matching transition at the innermost level that has one. States
 * compare and hash by name only.
 */
package jetbrains.youtrack.workflow.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Period;

public abstract class State {
  private String myName;
  private CompositeState mySuperState;
  /**
   * Insertion-ordered map with access order off, so iterating events follows the order their first
   * transition was added.
   */
  private Map<Event, List<Transition>> myTransitions;
  private Action myEnter;
  private Action myExit;

  public State(String name, CompositeState superState) {
    setName(name);
    setSuperState(superState);
    setTransitions(MapSequence.fromMap(new LinkedHashMap<Event, List<Transition>>(16, (float) 0.75, false)));
  }

  /**
   * The exit action is added before the search at every level visited, even if nothing matches.
   * For example, for substate S with exit eS inside C with exit eC, when only C matches the event,
   * actions ends as [eS, eC]. Returns null when no level matches.
   */
  protected Transition findTransition(Event event, EventContext context, List<Action> actions) {
    Transition selectedTransition = null;

    addAction(actions, getExit());

    List<Transition> transitions = MapSequence.fromMap(getTransitions()).get(event);
    for (Transition transition : ListSequence.fromList(transitions)) {
      if (transition.matches(context)) {
        selectedTransition = transition;
        break;
      }
    }

    // The super state is searched only when no transition at this level matched.
    if (selectedTransition == null && getSuperState() != null) {
      selectedTransition = getSuperState().findTransition(event, context, actions);
    }

    return selectedTransition;
  }

  protected abstract SimpleState enterToState(List<Action> actions);

  /**
   * Only the event is required. Transitions for an event are kept in call order, so an
   * earlier-added transition whose guard matches wins over later ones.
   */
  public void addTransition(@NotNull Event event, @Nullable Guard guard, @Nullable Action action, @Nullable State target) {
    if (event == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "event", "jetbrains/youtrack/workflow/model/State", "addTransition"));
    }
    Transition transition = new Transition(event, guard, action, target);
    List<Transition> transitions = MapSequence.fromMap(getTransitions()).get(transition.getEvent());
    if (transitions == null) {
      transitions = ListSequence.fromList(new ArrayList<Transition>());
      MapSequence.fromMap(getTransitions()).put(transition.getEvent(), transitions);
    }
    ListSequence.fromList(transitions).addElement(transition);
  }

  protected void addAction(List<Action> actions, Action action) {
    if (action != null) {
      ListSequence.fromList(actions).addElement(action);
    }
  }

  public Event createEvent(String name) {
    Event event = new Event(name);
    return event;
  }

  public TimeEvent createTimeEvent(StateMachine stateMachine, Long period) {
    TimeEvent event = new TimeEvent(stateMachine.getName(), stateMachine.getStateFieldName(), getName(), period);
    return event;
  }

  public TimeEvent createTimeEvent(StateMachine stateMachine, Period period) {
    // The period is measured from the current time, so a calendar-based period such as one month
    // can give a different length in milliseconds on different days.
    return createTimeEvent(stateMachine, period.toDurationFrom(new DateTime()).getMillis());
  }

  /**
   * Any two states with the same name are equal, regardless of super state or subclass.
   */
  public boolean equals(Object state) {
    return state instanceof State && getName().equals(((State) state).getName());
  }

  public int hashCode() {
    return getName() == null ? 0 : getName().hashCode();
  }

  public String toString() {
    return getName();
  }

  public String getName() {
    return myName;
  }

  private void setName(String value) {
    myName = value;
  }

  public CompositeState getSuperState() {
    return mySuperState;
  }

  private void setSuperState(CompositeState value) {
    mySuperState = value;
  }

  public Map<Event, List<Transition>> getTransitions() {
    return myTransitions;
  }

  protected void setTransitions(Map<Event, List<Transition>> value) {
    myTransitions = value;
  }

  public Action getEnter() {
    return myEnter;
  }

  public void setEnter(Action value) {
    myEnter = value;
  }

  public Action getExit() {
    return myExit;
  }

  public void setExit(Action value) {
    myExit = value;
  }
}
