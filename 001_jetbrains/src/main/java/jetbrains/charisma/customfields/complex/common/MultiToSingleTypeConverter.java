/*
 * Converts a custom field prototype from multi-value to single-value. unsafeConvert queues the
 * real work as a "Convert type" user-action job for the prototype and returns the prototype at
 * once. The job runs doConvert, which moves references and changes the prototype's type inside one
 * transaction. Issues are selected by a non-null link, and each issue's values are cut down to the
 * first one.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiToSingleTypeConverter extends RefactoringIssueCustomFieldConverter {

  @Override
  protected Entity unsafeConvert(final Entity prototype) {
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      @Override
      public void run() {
        doConvert(prototype);
      }
    }, "Convert type", prototype);
    return prototype;
  }

  private void doConvert(final Entity prototype) {
    // A single transaction makes moving references and changing the type commit or fail together.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        moveRefs(prototype, prototype);
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).changeType(getTo(), prototype);
      }
    });
  }

  @Override
  protected Iterable<Entity> getIssues(Entity prototype) {
    // The link name is the prototype's id, so only issues that have a value for this field are
    // selected.
    return QueryOperations.query(QueryOperations.queryGetAll("Issue"), "Issue", new LinkNotNull(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype)));
  }

  @Override
  public Iterable<Object> getNewValues(Iterable<Object> values) {
    // Keeps at most the first value, e.g. [a, b, c] becomes [a], and an empty sequence stays
    // empty.
    return Sequence.fromIterable(values).take(1);
  }
}
