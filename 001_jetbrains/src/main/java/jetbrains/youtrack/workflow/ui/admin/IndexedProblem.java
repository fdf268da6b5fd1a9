/*
 * Typed two-slot tuple that pairs an Integer index with a ValidationProblem. The no-argument index
 * and problem read slots 0 and 1, and the one-argument overloads pass a value to the superclass
 * slot accessors and return their result. assignFrom copies from any matching two-slot tuple and
 * casts the result to IndexedProblem.
 */
package jetbrains.youtrack.workflow.ui.admin;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.youtrack.workflow.checker.ValidationProblem;

public class IndexedProblem extends MultiTuple._2<Integer, ValidationProblem> {
  public IndexedProblem() {
    super();
  }

  public IndexedProblem(Integer index, ValidationProblem problem) {
    super(index, problem);
  }

  public Integer index(Integer value) {
    return super._0(value);
  }

  public ValidationProblem problem(ValidationProblem value) {
    return super._1(value);
  }

  public Integer index() {
    return super._0();
  }

  public ValidationProblem problem() {
    return super._1();
  }

  public IndexedProblem assignFrom(Tuples._2<Integer, ValidationProblem> from) {
    return (IndexedProblem)super.assign(from);
  }
}
