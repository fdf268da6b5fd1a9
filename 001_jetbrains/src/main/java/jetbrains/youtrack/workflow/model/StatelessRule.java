/*
 * Fires one action when an event equals the rule's configured event and the optional guard, if
 * present, passes. handle returns true only after the action ran, and errors are converted and
 * wrapped with the context. handleBeforeFlush runs a set of rules for BEFORE_FLUSH on one shared
 * context and, when given a set, records the rules that fired so later calls skip them.
 */
package jetbrains.youtrack.workflow.model;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatelessRule extends Rule {
  protected static Log log = LogFactory.getLog(StatelessRule.class);

  private Event myEvent;
  private Guard myGuard;
  private Action myAction;

  public StatelessRule(@NotNull String name, @NotNull Event event, @Nullable Guard guard, @NotNull Action action) {
    super(name);
    setEvent(event);
    setGuard(guard);
    setAction(action);
  }

  public StatelessRule(@NotNull String name, @NotNull String event, @Nullable Guard guard, @NotNull Action action) {
    this(name, new Event(event), guard, action);
  }

  /**
   * Returns false when the event does not match or the guard rejects the context; a missing guard
   * counts as passing.
   */
  public boolean handle(Event event, EventContext context) {
    RhinoRuleLoader.assertContextExists();
    if (canHandleEvent(event, context)) {
      try {
        if (log.isTraceEnabled()) {
          log.trace("[" + this.fqName + "]" + " handle [" + event + "]" + " in context [" + context + "]");
        }

        if ((getGuard() != null) && !getGuard().guard(context)) {
          return false;
        }

        if (log.isTraceEnabled()) {
          log.trace("[" + this.fqName + "]" + " guard is true, execute consequence action.");
        }
        getAction().action(context);
        return true;
      } catch (Throwable e) {
        RuntimeException ex = RhinoRuleLoader.handleException(e);
        throw StatelessRule.this.wrapRuntimeException(ex, context);
      }
    }
    return false;
  }

  /**
   * Runs handle for this rule's own event inside the rule loader's context, which handle asserts
   * exists.
   */
  public void handleInContext(final Event event, final EventContext context) {
    ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        handle(getEvent(), context);
      }
    });
  }

  /**
   * Only the event is compared; the context plays no part in the match.
   */
  public boolean canHandleEvent(Event event, EventContext context) {
    return nullSafeEquals(getEvent(), event);
  }

  public Event getEvent() {
    return myEvent;
  }

  private void setEvent(Event value) {
    myEvent = value;
  }

  public Guard getGuard() {
    return myGuard;
  }

  private void setGuard(Guard value) {
    myGuard = value;
  }

  public Action getAction() {
    return myAction;
  }

  private void setAction(Action value) {
    myAction = value;
  }

  public static void handleBeforeFlush(final Entity issue, final Iterable<StatelessRule> statelessRules, @Nullable final Set<Rule> processedRules) {
    ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final EventContext context = new EventContext(issue);
        for (StatelessRule it : Sequence.fromIterable(statelessRules)) {
          context.setRuleFqName(it.fqName);
          // Skips rules already in the set without calling handle; when the set is null, every
          // rule still runs but none is recorded. A rule is added only after handle returns true.
          if ((processedRules != null && SetSequence.fromSet(processedRules).contains(it)) || !(it.handle(Event.BEFORE_FLUSH, context)) || processedRules == null) {
            continue;
          }
          SetSequence.fromSet(processedRules).addElement(it);
        }
        // Changes are applied once, after all rules have run.
        context.applyIterableChanges();
      }
    });
  }

  /**
   * Two nulls count as equal, a null and a non-null as different, and otherwise left's equals
   * decides.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
