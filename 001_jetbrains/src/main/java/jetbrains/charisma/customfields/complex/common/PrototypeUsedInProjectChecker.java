/*
 * Reports, when a custom-field prototype is about to be deleted, one problem for each project
 * field that still uses it.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class PrototypeUsedInProjectChecker extends DeletePrototypeChecker {
  @Override
  public Iterable<? extends DeletePrototypeProblem> getProblems(Entity prototype) {
    // Maps each entry of the prototype's "instances" link to a PrototypeUsedInProjectProblem, so
    // an unused prototype yields an empty sequence.
    return Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).select(new ISelector<Entity, PrototypeUsedInProjectProblem>() {
      @Override
      public PrototypeUsedInProjectProblem select(Entity it) {
        return new PrototypeUsedInProjectProblem(it);
      }
    });
  }
}
