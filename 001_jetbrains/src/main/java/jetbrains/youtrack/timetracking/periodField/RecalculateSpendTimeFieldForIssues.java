/*
 * Recomputes a period custom field on every issue of one project from the issue's work items. The
 * constructor reads the project and the field prototype from the given project field. run then
 * makes two full paging passes over the project's issues: the first sets the field's property to
 * null on each issue, and the second writes the summed work item durations. Both passes go through
 * processIssues, which runs in one transaction and flushes after each page.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

public class RecalculateSpendTimeFieldForIssues implements Runnable {
  private Entity project;
  private Entity prototype;

  public RecalculateSpendTimeFieldForIssues(Entity projectField) {
    this.project = AssociationSemantics.getToOne(projectField, "project");
    this.prototype = AssociationSemantics.getToOne(projectField, "prototype");
  }

  public void run() {
    // First pass: this clears the issue property keyed by the prototype's id, and it finishes over
    // all issues before the second pass reads any value.
    processIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        PrimitiveAssociationSemantics.set(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(RecalculateSpendTimeFieldForIssues.this.prototype, "AbstractCustomFieldPrototype")).getId(RecalculateSpendTimeFieldForIssues.this.prototype), null);
      }
    });
    processIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        RecalculateSpendTimeFieldForIssues.this.updateIssue(issue);
      }
    });
  }

  private void processIssues(final _FunctionTypes._void_P1_E0<? super Entity> function) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        boolean goOn = true;
        int from = 0;
        while (goOn) {
          goOn = false;
          // Takes the page of 100 issues that starts at from, since from + 100 - from is 100. With
          // 250 issues the pages are 0-99, 100-199 and 200-249; the fourth query returns nothing,
          // goOn stays false and the loop ends.
          List<Entity> issues = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(RecalculateSpendTimeFieldForIssues.this.project, "issues"), from), from + 100 - from)).toListSequence();
          for (Entity issue : ListSequence.fromList(issues)) {
            goOn = true;
            // from counts the issues already passed to the function, so the next skip starts right
            // after the last one seen.
            from++;
            function.invoke(issue);
          }
          // Each page's changes are flushed before the next page is queried.
          DnqUtils.getCurrentTransientSession().flush();
        }
      }
    });
  }

  private void updateIssue(Entity issue) {
    Iterable<Entity> workItems = TimeTrackingProjectService.getIssueWorkItems(issue);
    // Issues without work items keep whatever value the field has.
    if (QueryOperations.isEmpty(workItems)) {
      return;
    }
    Integer currentValue = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(issue, this.prototype);
    // Work item durations are added straight to the minute value. For example, items of 30 and 45
    // with a current value of 10 give 85, and a null current value counts as 0.
    int itemsDuration = (Integer) Sequence.fromIterable(workItems).foldLeft(0, new ILeftCombinator<Entity, Integer>() {
      public Integer combine(Integer sum, Entity it) {
        return sum + ((Integer) PrimitiveAssociationSemantics.get(it, "duration", Integer.class, null));
      }
    });
    ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).setValueInMinutes(issue, this.prototype, itemsDuration + (currentValue == null ? 0 : currentValue));
    // Flushes after each updated issue as well as after each page.
    DnqUtils.getCurrentTransientSession().flush();
  }
}
