/*
 * Encodes a time event's state machine, state field, state and period into one tab-separated name
 * and parses that name back, keeping the field name and period as typed values for direct use.
 */
package jetbrains.youtrack.workflow.model;

/**
 * An event fired after a period spent in a state. Its name carries the state machine, state field,
 * state and period, so the scheduled events queue can store it as a string (see fromString).
 */
public class TimeEvent extends Event {
  private static final String SEPARATOR = "\t";

  private String myStateFieldName;
  private Long myPeriod;

  public TimeEvent(String stateMachineName, String stateFieldName, String stateName, Long period) {
    myStateFieldName = stateFieldName;
    myPeriod = period;
    setName(stateMachineName + SEPARATOR + stateFieldName + SEPARATOR + stateName + SEPARATOR + period);
  }

  public String getStateFieldName() {
    return myStateFieldName;
  }

  public Long getPeriod() {
    return myPeriod;
  }

  public static TimeEvent fromString(String name) {
    // A limit of -1 keeps trailing empty parts, so "m\tf\ts\t" yields four parts and then fails in
    // Long.valueOf. None of the names may contain a tab, or the parts shift and the round trip
    // breaks.
    String[] parts = name.split(SEPARATOR, -1);
    if (parts.length != 4) {
      throw new IllegalArgumentException("Not a time event: " + name);
    }
    return new TimeEvent(parts[0], parts[1], parts[2], Long.valueOf(parts[3]));
  }
}
