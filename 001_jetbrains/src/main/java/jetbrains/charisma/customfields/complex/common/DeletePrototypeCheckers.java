/*
 * Holds a settable list of prototype delete checkers and joins the problems of all of them into
 * one sequence. The list must be set before getDeletePrototypeProblems is called.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class DeletePrototypeCheckers {
  private List<DeletePrototypeChecker> myCheckers;

  /**
   * Flattens each checker's problems, in checker order, into a single Iterable.
   */
  public Iterable<DeletePrototypeProblem> getDeletePrototypeProblems(final Entity prototype) {
    return ListSequence.fromList(getCheckers()).translate(new ITranslator2<DeletePrototypeChecker, DeletePrototypeProblem>() {
      public Iterable<DeletePrototypeProblem> translate(DeletePrototypeChecker it) {
        // The identity select turns each checker's Iterable of a DeletePrototypeProblem subtype
        // into an Iterable of DeletePrototypeProblem, as translate expects.
        return Sequence.fromIterable(it.getProblems(prototype)).select(new ISelector<DeletePrototypeProblem, DeletePrototypeProblem>() {
          public DeletePrototypeProblem select(DeletePrototypeProblem it) {
            return it;
          }
        });
      }
    });
  }

  public List<DeletePrototypeChecker> getCheckers() {
    return myCheckers;
  }

  public void setCheckers(List<DeletePrototypeChecker> value) {
    myCheckers = value;
  }
}
