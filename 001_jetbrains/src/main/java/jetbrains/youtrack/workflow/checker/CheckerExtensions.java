/*
 * Static entry points for validating workflow rules against projects. check runs a WorkflowChecker
 * built from the rule, the project and the valueResolveUtil bean, and isValid is true when it
 * reports no problems. The other queries find workflow rules attached to a project that fail
 * WorkflowRuleImpl.isApplicable. emulateMetaDataChange runs a change inside a new transaction,
 * reports the rules that become invalid only after it, then reverts the session so the change is
 * not kept.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;

public class CheckerExtensions {
  public static Iterable<ValidationProblem> check(Rule rule, Entity project) {
    return new WorkflowChecker(rule, project, (ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).check();
  }

  public static boolean isValid(Rule rule, Entity project) {
    // Valid means check yields no ValidationProblem at all.
    return Sequence.<ValidationProblem>fromIterable(CheckerExtensions.check(rule, project)).isEmpty();
  }

  public static boolean hasBrokenRules(final Entity workflow, final Entity project) {
    Iterable<Entity> rules = AssociationSemantics.<Entity>getToMany(workflow, "rules");
    // With a project, only rules attached to that project are considered; with null, any rule
    // attached to at least one project is.
    if (!(EntityOperations.equals(project, null))) {
      rules = QueryOperations.query(rules, "WorkflowRule", new LinkEqual("projects", project));
    } else {
      rules = QueryOperations.query(rules, "WorkflowRule", new LinkNotNull("projects"));
    }
    boolean has;
    if (!(EntityOperations.equals(project, null))) {
      has = !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isApplicable(project, it));
        }
      }));
    } else {
      // With no project given, a rule counts as broken when it is not applicable to any project
      // returned by the workflow's getProjectsUsages, not only the projects linked to the rule
      // itself.
      has = !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).getProjectsUsages(workflow)).where(new IWhereFilter<Entity>() {
            public boolean accept(final Entity p) {
              return !(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isApplicable(p, it));
            }
          }));
        }
      }));
    }
    return has;
  }

  public static boolean hasWorkflowProblems(final Entity project) {
    return !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", project))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return !(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isApplicable(project, it));
      }
    }));
  }

  /**
   * Uses the same filter as hasWorkflowProblems, but returns the rules instead of testing for
   * emptiness.
   */
  public static Iterable<Entity> getWorkflowRulesWithProblems(final Entity project) {
    return Sequence.<Entity>fromIterable(QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", project))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return !(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isApplicable(project, it));
      }
    });
  }

  /**
   * Unlike getWorkflowRulesWithProblems, this runs the full checker on each rule's Rule model
   * through isValid instead of calling isApplicable.
   */
  private static Iterable<Entity> getWorkflowRulesWithProblemsIgnoreCache(final Entity project) {
    return Sequence.<Entity>fromIterable(QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", project))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return !(CheckerExtensions.isValid(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getRule(it), project));
      }
    });
  }

  /**
   * Edits that change makes in this transaction's session are undone by the revert below; only the
   * list of rule entities computed before the revert is returned.
   */
  public static Iterable<Entity> emulateMetaDataChange(final Iterable<Entity> projects, final _FunctionTypes._void_P0_E0 change) {
    // A holder is needed because the anonymous transaction body can only assign through a captured
    // final reference.
    final Wrappers._T<List<Entity>> brokenRules = new Wrappers._T();
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Problems that exist before the change are first collected into a list, across all
        // projects and without duplicates, so they reflect the unchanged state.
        Iterable<Entity> existingProblems = Sequence.<Entity>fromIterable(QueryOperations.distinct(Sequence.<Entity>fromIterable(projects).translate(new ITranslator2<Entity, Entity>() {
          public Iterable<Entity> translate(final Entity it) {
            return CheckerExtensions.getWorkflowRulesWithProblems(it);
          }
        }))).toListSequence();
        change.invoke();
        // After the change, every project is rechecked with the full checker, and rules that were
        // already failing are excluded, leaving only the ones the change broke. For example, if
        // rules A and B fail afterwards and A already failed before, only B is returned.
        brokenRules.value = Sequence.<Entity>fromIterable(QueryOperations.exclude(QueryOperations.distinct(Sequence.<Entity>fromIterable(projects).translate(new ITranslator2<Entity, Entity>() {
          public Iterable<Entity> translate(final Entity it) {
            return CheckerExtensions.getWorkflowRulesWithProblemsIgnoreCache(it);
          }
        })), existingProblems)).toListSequence();
        // Reverting the transient session discards the emulated change once the result has been
        // copied into a list.
        DnqUtils.getCurrentTransientSession().revert();
      }
    });
    return brokenRules.value;
  }
}
