/*
 * Describes a problem as a message plus the list of solutions offered for it.
 */
package jetbrains.charisma.smartui.problem;

import java.util.List;

public interface Problem {
  public String getMessage();

  public List<ProblemSolution> getSolutions();
}
