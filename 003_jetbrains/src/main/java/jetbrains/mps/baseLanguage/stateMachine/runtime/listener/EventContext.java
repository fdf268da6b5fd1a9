/*
 * Carries one event through a state machine's processing: the machine object, its current state,
 * the event name and the event's parameters. Listeners render it as text for logs through
 * getEventString and getConfigString.
 */
package jetbrains.mps.baseLanguage.stateMachine.runtime.listener;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class EventContext<SMClass, State> {
  private SMClass smClass;
  /**
   * This is the only field with a setter, so the state can be moved forward while the other fields
   * stay fixed for the event.
   */
  private State state;
  private String eventName;
  /**
   * May be null; getEventString treats null the same as an empty map.
   */
  private Map<String, Object> eventParameters;

  public EventContext(SMClass smClass, State state, String eventName, Map<String, Object> eventParameters) {
    this.smClass = smClass;
    this.state = state;
    this.eventName = eventName;
    this.eventParameters = eventParameters;
  }

  public SMClass getSmClass() {
    return smClass;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public String getEventName() {
    return eventName;
  }

  public Map<String, Object> getEventParameters() {
    return eventParameters;
  }

  /**
   * Yields the bare event name when there are no parameters. Otherwise, for name "start" with
   * parameters a=1 and b=2, it gives "start(a=1, b=2)", in the map's key iteration order.
   */
  public String getEventString() {
    String eventString = eventName;
    if (eventParameters != null && SetSequence.fromSet(MapSequence.fromMap(eventParameters).keySet()).isNotEmpty()) {
      StringBuilder builder = new StringBuilder(eventName);
      builder.append("(");
      // The first key gets no separator, and each later key is preceded by ", ".
      boolean first = true;
      for (String key : SetSequence.fromSet(MapSequence.fromMap(eventParameters).keySet())) {
        if (!(first)) {
          builder.append(", ");
        } else {
          first = false;
        }
        builder.append(key).append("=").append(MapSequence.fromMap(eventParameters).get(key));
      }
      builder.append(")");
      eventString = builder.toString();
    }
    return eventString;
  }

  /**
   * For a machine of class Door in state Open, this gives "Door:Open". smClass must be non-null,
   * since getClass is called on it.
   */
  public String getConfigString() {
    StringBuilder builder = new StringBuilder();
    builder.append(smClass.getClass().getSimpleName());
    builder.append(":");
    builder.append(state);
    return builder.toString();
  }
}
