package jetbrains.youtrack.workflow.model;

import java.util.List;

/**
 * A leaf state; the state field holds its name.
 */
public class SimpleState extends State {
  public SimpleState(String name, CompositeState superState) {
    super(name, superState);
  }

  protected SimpleState enterToState(List<Action> actions) {
    addAction(actions, getEnter());
    return this;
  }
}
