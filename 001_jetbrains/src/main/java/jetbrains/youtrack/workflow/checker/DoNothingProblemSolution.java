/*
 * Provides the choice to leave a problem as it is: a localized "do nothing" label, an apply that
 * changes nothing, and equality under which any two instances match and share the hash 42.
 */
package jetbrains.youtrack.workflow.checker;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class DoNothingProblemSolution extends ProblemSolution {

  public DoNothingProblemSolution() {
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DoNothingProblemSolution.Do_nothing", new Object[]{}));
  }

  public void apply() {
  }

  public int hashCode() {
    return 42;
  }

  protected boolean blindlyEquals(ProblemSolution _solution) {
    if (!(_solution instanceof DoNothingProblemSolution)) {
      return false;
    }
    return true;
  }
}
