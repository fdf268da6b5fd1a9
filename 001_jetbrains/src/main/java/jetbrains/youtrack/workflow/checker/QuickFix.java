/*
 * Base for an action offered with a validation problem: it describes itself, applies its change,
 * and reports whether a given user may run it.
 */
package jetbrains.youtrack.workflow.checker;

import jetbrains.exodus.entitystore.Entity;

public abstract class QuickFix {
  protected final Entity project;

  public QuickFix() {
    this(null);
  }

  public QuickFix(Entity project) {
    this.project = project;
  }

  public abstract String getDescription();

  public abstract void apply();

  public abstract boolean isAccessible(Entity user);
}
