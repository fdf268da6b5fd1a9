/*
 * Registers, once the service locator has started, a listener on WorkflowRule entities that runs
 * before constraints are checked on each add or update. For stateless action rules, the listener
 * rejects the change when another stateless action rule already uses the same event name. The
 * listener loads every WorkflowRule, turns each into its Rule object and compares event names. It
 * reports a clash by throwing ConstraintsValidationException.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class ActionRuleListenerServiceLocatorListener extends ServiceLocatorAdapter {
  /**
   * The multiplexer is fetched as a bean by name, so this must run after the bean exists, which is
   * why it sits in the after-init hook.
   */
  public void onAfterInit() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("WorkflowRule", new EntityAdapter<Entity>() {
      @Override
      public void addedSyncBeforeConstraints(Entity added) {
        checkActionRuleEventIsUnique(added);
      }

      @Override
      public void updatedSyncBeforeConstraints(Entity old, Entity current) {
        checkActionRuleEventIsUnique(current);
      }

      // Updates pass the current entity here too, so "added" means the entity being saved. Rules
      // that are not stateless action rules are never checked.
      private void checkActionRuleEventIsUnique(final Entity added) {
        final Rule addedRule = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(added, "WorkflowRule")).getRule(added);
        if (!(addedRule instanceof StatelessActionRule)) {
          return;
        }
        final String eventName = ((StatelessActionRule) addedRule).getEvent().getName();
        // The first filter drops the entity itself, so saving a rule without renaming its event
        // does not clash with its own stored copy.
        boolean hasRuleWithSameName = !QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, added));
          }
        }).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            Rule rule = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getRule(it);
            return rule instanceof StatelessActionRule && nullSafeEquals(((StatelessActionRule) rule).getEvent().getName(), eventName);
          }
        }));
        if (hasRuleWithSameName) {
          // A removed entity cannot be attached to the error, so only the live case passes the
          // entity, letting the message point at it.
          throw (EntityOperations.isRemoved(added) ?
            new ConstraintsValidationException(new UserConstraintValidationException("Action rule can't have same event name as another action rule.")) :
            new ConstraintsValidationException(new UserConstraintValidationException("Action rule can't have same event name as another action rule.", (TransientEntity) added))
          );
        }
      }
    });
  }

  /**
   * Returns true when both values are null, or when first.equals(second) holds.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }
}
