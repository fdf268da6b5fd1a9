/*
 * A stateless rule variant that adds a public display name. Both constructors pass the name,
 * event, optional guard and action straight to StatelessRule; one takes an Event, the other takes
 * the event as a string.
 */
package jetbrains.youtrack.workflow.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stateless rule fired on demand by a user command named after its event.
 */
public class StatelessActionRule extends StatelessRule {
  /**
   * The text the command's description shows; the rule's compiled workflow code sets it.
   */
  public String visibleName;

  public StatelessActionRule(@NotNull String name, @NotNull Event event, @Nullable Guard guard, @NotNull Action action) {
    super(name, event, guard, action);
  }

  public StatelessActionRule(@NotNull String name, @NotNull String event, @Nullable Guard guard, @NotNull Action action) {
    super(name, event, guard, action);
  }
}
