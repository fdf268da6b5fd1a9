/*
 * Offers to leave the field unconfigured: applying it changes nothing, and any two such answers
 * are equal whenever the superclass finds them equal.
 */
package jetbrains.youtrack.timetracking.ui;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;

public class DoNothingSolution extends EnableTimeTrackingSolution {
  public DoNothingSolution(Entity settings) {
    super(settings, "No, I will configure the field later.");
  }

  @Override
  public void apply() {
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    return super.blindlyEquals(solution) && solution instanceof DoNothingSolution;
  }

}
