/*
 * Base for solutions that act on one time-tracking settings entity, with equality and hashing tied
 * to that entity alone.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;

public abstract class EnableTimeTrackingSolution extends ProblemSolution {
  private final Entity settings;

  public EnableTimeTrackingSolution(Entity settings, String description) {
    super(description);
    this.settings = settings;
  }

  protected Entity getTimeTrackingSettings() {
    return settings;
  }

  @Override
  public int hashCode() {
    return settings.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    // Any two EnableTimeTrackingSolution instances, of whatever subclass, match here when their
    // settings are equal per EntityOperations.equals, consistent with hashCode using only the
    // settings.
    if (solution != null && solution instanceof EnableTimeTrackingSolution) {
      return EntityOperations.equals(settings, ((EnableTimeTrackingSolution) solution).settings);
    }
    return false;
  }
}
