/*
 * Builds and walks a tree of workflow states. getState resolves a path of names and, when asked,
 * creates composite and simple states along the way; the first child added becomes the initial
 * one. Entering a composite records its enter action and then descends through initial children
 * until it reaches a simple state.
 */
package jetbrains.youtrack.workflow.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

/**
 * A state holding sub states; the first sub state created is the initial one.
 */
public class CompositeState extends State {
  /**
   * Kept in insertion order by name; each name maps to one state, so a path element whose kind
   * changes replaces the old entry.
   */
  private Map<String, State> subStates = MapSequence.fromMap(new LinkedHashMap<String, State>());
  private State initial;

  public CompositeState(String name, CompositeState superState) {
    super(name, superState);
  }

  /**
   * Finds (or with create, makes) the state at path[index..]: inner elements name composite
   * states, the last one a simple state.
   */
  public SimpleState getState(boolean create, int index, String... path) {
    String name = path[index];
    boolean leaf = index == path.length - 1;
    State s = MapSequence.fromMap(subStates).get(name);
    // An entry of the wrong kind counts as missing. For example, with path {"a","b"} at index 0,
    // an existing simple state "a" is replaced by a composite when creating, and gives null
    // otherwise.
    if (s == null || leaf != (s instanceof SimpleState)) {
      if (!(create)) {
        return null;
      }
      s = (leaf ?
        new SimpleState(name, this) :
        new CompositeState(name, this)
      );
      MapSequence.fromMap(subStates).put(name, s);
      if (initial == null) {
        initial = s;
      }
    }
    return (leaf ?
      (SimpleState) s :
      ((CompositeState) s).getState(create, index + 1, path)
    );
  }

  public SimpleState getInitialState() {
    // Follows initial children down to a simple state; if no child was ever created here, initial
    // is null and the result is null.
    if (initial instanceof CompositeState) {
      return ((CompositeState) initial).getInitialState();
    }
    return (SimpleState) initial;
  }

  protected SimpleState enterToState(List<Action> actions) {
    addAction(actions, getEnter());
    return (initial == null ?
      null :
      initial.enterToState(actions)
    );
  }
}
