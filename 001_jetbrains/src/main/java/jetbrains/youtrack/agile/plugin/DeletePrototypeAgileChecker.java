/*
 * Collects each place where agile configuration still refers to a prototype that is about to be
 * deleted. Three sources are checked in turn, and their hits are appended to one list: agiles that
 * link it as their state prototype, agiles that link it as their version prototype, and swimlane
 * settings whose used field is the prototype. Each hit becomes a problem pairing the prototype
 * with the referring entity. An unused prototype gives an empty list.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeChecker;
import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;

public class DeletePrototypeAgileChecker extends DeletePrototypeChecker {

  @Override
  public Iterable<? extends DeletePrototypeProblem> getProblems(final Entity prototype) {
    final List<AgilePrototypeProblem> result = ListSequence.<AgilePrototypeProblem>fromList(new ArrayList<AgilePrototypeProblem>());
    // Queries Agile entities whose statePrototype link equals the prototype, and maps each match
    // to one state problem.
    ListSequence.fromList(result).<PrototypeUsedAsStateProblem>addSequence(Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("statePrototype", prototype))).<PrototypeUsedAsStateProblem>select(new ISelector<Entity, PrototypeUsedAsStateProblem>() {
      public PrototypeUsedAsStateProblem select(Entity it) {
        return new PrototypeUsedAsStateProblem(prototype, it);
      }
    }));
    // Same pattern for the versionPrototype link. An agile that uses the prototype for both fields
    // yields two separate problems.
    ListSequence.fromList(result).<PrototypeUsedAsVersionProblem>addSequence(Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("versionPrototype", prototype))).<PrototypeUsedAsVersionProblem>select(new ISelector<Entity, PrototypeUsedAsVersionProblem>() {
      public PrototypeUsedAsVersionProblem select(Entity it) {
        return new PrototypeUsedAsVersionProblem(prototype, it);
      }
    }));
    // Unlike the two link queries, this step loads every SwimlaneSettings entity. It resolves each
    // one's used field through its persistent class and compares it with the prototype, so its
    // cost grows with the number of settings.
    ListSequence.fromList(result).<PrototypeUsedInSwimlaneSettingsProblem>addSequence(Sequence.fromIterable(QueryOperations.queryGetAll("SwimlaneSettings")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.equals(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(it, "SwimlaneSettings")).getUsedField(it), prototype);
      }
    }).<PrototypeUsedInSwimlaneSettingsProblem>select(new ISelector<Entity, PrototypeUsedInSwimlaneSettingsProblem>() {
      public PrototypeUsedInSwimlaneSettingsProblem select(Entity it) {
        return new PrototypeUsedInSwimlaneSettingsProblem(prototype, it);
      }
    }));
    return result;
  }
}
