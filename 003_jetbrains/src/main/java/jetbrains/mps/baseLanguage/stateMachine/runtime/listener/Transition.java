/*
 * Describes one state-machine transition: its event, optional parameter matches, an optional
 * condition text, and the source and target states. Its main job is rendering that description as
 * one line for listeners to log.
 */
package jetbrains.mps.baseLanguage.stateMachine.runtime.listener;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class Transition<State> {
  private String eventName;
  /**
   * Stays null until the first addMatchParameter call. It is then a LinkedHashMap, so parameters
   * print in the order they were added.
   */
  private Map<String, Object> matchParameters;
  private String condition;
  private State sourceState;
  private State targetState;

  public Transition(String eventName, String condition, State sourceState, State targetState) {
    this.eventName = eventName;
    this.condition = condition;
    this.sourceState = sourceState;
    this.targetState = targetState;
  }

  /**
   * Adding a name again replaces its earlier value, keeping the name's original position in the
   * map.
   */
  public void addMatchParameter(String name, Object value) {
    if (matchParameters == null) {
      matchParameters = new LinkedHashMap<String, Object>();
    }
    MapSequence.fromMap(matchParameters).put(name, value);
  }

  /**
   * For event "e", match x=1, condition "c", source A and target B, this gives "e[x==1 & c] A ->
   * B". With neither matches nor condition, the bracket is dropped and it gives "e A B".
   */
  public String toTransitionString() {
    StringBuilder builder = new StringBuilder();
    builder.append(eventName);
    // && binds tighter than ||, so the bracket appears when matches are non-empty or a condition
    // is present.
    if (matchParameters != null && SetSequence.fromSet(MapSequence.fromMap(matchParameters).keySet()).isNotEmpty() || condition != null) {
      builder.append("[");
      boolean first = true;
      if (matchParameters != null && SetSequence.fromSet(MapSequence.fromMap(matchParameters).keySet()).isNotEmpty()) {
        for (String key : SetSequence.fromSet(MapSequence.fromMap(matchParameters).keySet())) {
          if (first) {
            first = false;
          } else {
            builder.append(" & ");
          }
          builder.append(key).append("==").append(MapSequence.fromMap(matchParameters).get(key));
        }
      }
      if (condition != null) {
        // The condition gets a " & " separator only when at least one match was printed before it.
        if (first) {
          first = false;
        } else {
          builder.append(" & ");
        }
        builder.append(condition);
      }
      builder.append("]");
    }
    builder.append(" ");
    builder.append(sourceState);
    // With a null target, the arrow is left out entirely, giving just "e A".
    if (targetState != null) {
      builder.append(" -> ");
      builder.append(targetState);
    }
    return builder.toString();
  }
}
