/*
 * Converts custom field values on issues from one prototype to another inside one transaction.
 * moveRefs pages through getIssues in batches of 100 while the rule engine ignores the current
 * thread. convertIssue reads each issue's values through the source prototype and writes the
 * values returned by getNewValues through the target prototype.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class RefactoringIssueCustomFieldConverter extends CustomFieldConverter {

  /**
   * Paging stops when a batch yields no issues; with 250 issues the skips are 0, 100, 200 and then
   * 250, which returns nothing. The finally block removes the ignore mark even when a conversion
   * throws.
   */
  protected void moveRefs(final Entity fromPrototype, final Entity toPrototype) {
    _Txn.<Void>run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          ((RuleEngine) ServiceLocator.<RuleEngine>getBean("ruleEngine")).addIgnoreThread();
          boolean goOn = true;
          int processed = 0;
          while (goOn) {
            goOn = false;
            Iterable<Entity> issuesWithValue = QueryOperations.<Entity>take(QueryOperations.<Entity>skip(getIssues(fromPrototype), processed), 100);
            for (Entity issue : Sequence.fromIterable(issuesWithValue).toListSequence()) {
              goOn = true;
              processed++;

              convertIssue(issue, fromPrototype, toPrototype);
            }
            // Each batch is flushed before the next page is queried.
            DnqUtils.getCurrentTransientSession().flush();
          }
        } finally {
          ((RuleEngine) ServiceLocator.<RuleEngine>getBean("ruleEngine")).removeIgnoreThread();
        }
      }
    });
  }

  /**
   * Returns every issue whatever the prototype; subclasses can override it to narrow the set that
   * moveRefs pages through.
   */
  protected Iterable<Entity> getIssues(Entity prototype) {
    return QueryOperations.<String>queryGetAll("Issue");
  }

  private void convertIssue(Entity issue, Entity fromPrototype, Entity toPrototype) {
    Iterable<Object> oldValues = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fromPrototype, "AbstractCustomFieldPrototype")).getValues(issue, fromPrototype);

    // Issues with no value in the source field are left unchanged and nothing is written to the
    // target.
    if (Sequence.fromIterable(oldValues).isEmpty()) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(toPrototype, "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(getNewValues(oldValues)).toListSequence(), toPrototype);
  }
}
