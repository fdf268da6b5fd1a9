/*
 * Forms the base for listeners of remote entity events. The final added, removed and updated
 * callbacks each run the matching handle* hook through wrap, and subclasses override those hooks;
 * by default the hooks only trace-log that the event is ignored. wrap suspends outgoing remote
 * notifications for the thread, sets the rule engine to ignore the thread unless it already does,
 * marks the changes as silent, and then runs the hook in a transaction as the system user. Events
 * whose author equals the configured serviceId are skipped, and exceptions from a hook are logged
 * and not rethrown. The finally block undoes each setup step.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.user.SystemUserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.dao.api.Listener;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FilteringRingEventListener<T extends IdItem> implements Listener<T> {

  protected static Log log = LogFactory.getLog(FilteringRingEventListener.class);

  public final void added(final Event event) {
    wrap(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        handleAdded(event);
      }
    }, event);
  }

  public final void removed(final Event event) {
    wrap(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        handleRemoved(event);
      }
    }, event);
  }

  public final void updated(final Event event) {
    wrap(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        handleUpdated(event);
      }
    }, event);
  }

  private void wrap(final _FunctionTypes._void_P0_E0 delegate, final Event event) {

    // The earlier state is kept so that a nested call does not remove an ignore it did not add.
    boolean rulesAlreadySuspended = ((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread();
    try {
      RingReplicatingEntityAdapter.suspendRingNotificationsForThread();
      if (!(rulesAlreadySuspended)) {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      }
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
      _Txn.run(new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          // An event authored by the serviceId stored in ringSettings returns here before any
          // logging or hook runs.
          if (event.getAuthor().equals(PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "serviceId", String.class, null))) {
            return;
          }

          try {
            if (log.isDebugEnabled()) {
              log.debug("Got " + event.getTargetType() + " " + event.getType() + " event. Hub id: " + event.getTargetId());
            }
            // The hook runs with system user rights; any exception it throws goes up to the catch
            // below.
            SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
              public void invoke() throws Exception {
                try {
                  delegate.invoke();
                } catch (Exception e) {
                  throw e;
                }
              }
            });
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Got exception while processing Ring event", e);
            }
          }
        }
      });
    } finally {
      // These steps also run when the transaction itself throws, so the thread never stays
      // suspended or marked silent.
      RingReplicatingEntityAdapter.resumeRingNotificationsForThread();
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
      if (!(rulesAlreadySuspended)) {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    }
  }

  protected void handleAdded(final Event event) {
    if (log.isTraceEnabled()) {
      log.trace("Ignoring Ring event about " + event.getTargetType() + " added");
    }
  }

  protected void handleRemoved(final Event event) {
    if (log.isTraceEnabled()) {
      log.trace("Ignoring Ring event about " + event.getTargetType() + " removed");
    }
  }

  protected void handleUpdated(final Event event) {
    if (log.isTraceEnabled()) {
      log.trace("Ignoring Ring event about " + event.getTargetType() + " updated");
    }
  }
}
