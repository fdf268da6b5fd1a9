/*
 * Migration that unbinds local data from the account service. It clears jetpassId on every user
 * group and deletes every JetpassUserData entity, processing each in portions through doUnit.
 * shouldApply always returns false, so this refactoring is not selected by that check. The static
 * apply() runs it explicitly inside a transaction, with the current thread registered as ignored
 * by the rule engine for the duration.
 */
package jetbrains.youtrack.jetpass.migration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class RefactoringCleanUpAllJetPassData extends Refactoring {
  public RefactoringCleanUpAllJetPassData() {
  }

  public void apply(Entity context) {
    // Each call handles at most portion groups and returns how many it changed, which fills the %d
    // in the message.
    doUnit("Removed jetPass ids from %d user group(s)", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer portion) {
        // The query results are copied into a list before any change. Cleared groups no longer
        // match the filter, so running the query again reaches the remaining ones.
        final List<Entity> groups = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("jetpassId", null))), portion)).toListSequence();
        ListSequence.fromList(groups).visitAll(new IVisitor<Entity>() {
          public void visit(Entity g) {
            PrimitiveAssociationSemantics.set(g, "jetpassId", null, String.class);
          }
        });
        return QueryOperations.getSize(groups);
      }
    });
    doUnit("Removed jetPass %d data(s)", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer portion) {
        // Deleted entities drop out of queryGetAll, so each later portion starts on the entities
        // that are left.
        final List<Entity> dataList = Sequence.fromIterable(QueryOperations.take(QueryOperations.queryGetAll("JetpassUserData"), portion)).toListSequence();
        ListSequence.fromList(dataList).visitAll(new IVisitor<Entity>() {
          public void visit(Entity d) {
            EntityOperations.remove(d);
          }
        });
        return QueryOperations.getSize(dataList);
      }
    });
  }

  public boolean shouldApply(Entity context) {
    return false;
  }

  /**
   * Static entry point that runs the cleanup bean with a null context; the instance apply never
   * reads its context.
   */
  public static void apply() {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // The finally block removes the ignore-thread registration made just above even when the
    // transaction throws, so the registration does not outlive this call.
    try {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((RefactoringCleanUpAllJetPassData) ServiceLocator.getBean("cleanJetPassDataRefactoring")).apply(null);
        }
      });
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }
}
