/*
 * Drives a state stored in one string field of an issue through a tree of states rooted at a
 * composite root. handle reads the raw field value, resolves it through the states map filled by
 * getState, enters the initial state when asked or when nothing is stored, picks a transition for
 * the event and runs the collected actions. It then queues the time events of the resulting state
 * with the scheduledEventsQueue bean, unless the issue is null or a draft, and writes the state
 * name back. The static handleEvent methods wrap this in the rule loader's context and apply the
 * context's iterable changes afterwards.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.ScheduledEventsQueueImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StateMachine extends Rule {
  /**
   * Returned by getTransitions when the stored value names no known state, so every such caller
   * receives this same map instance.
   */
  private static Map<Event, List<Transition>> EMPTY = MapSequence.fromMap(new HashMap<Event, List<Transition>>());
  protected static Log log = LogFactory.getLog(StateMachine.class);

  /**
   * Resolves the non-localized field value to a state; entries are added only by getState with
   * create set, under the last element of the path.
   */
  private Map<String, SimpleState> states = MapSequence.fromMap(new HashMap<String, SimpleState>());
  private CompositeState rootState;
  private String myStateFieldName;


  public StateMachine(String name, String stateField) {
    super(name);
    setStateFieldName(stateField);
    // Every state made through getState is created beneath this root, whose parent is null.
    rootState = new CompositeState("<root>", null);
  }

  public StateMachine(String name) {
    this(name, null);
  }

  public boolean handle(Event event, final EventContext context) {
    RhinoRuleLoader.assertContextExists();
    if (log.isDebugEnabled()) {
      log.debug("[" + this.fqName + "]" + " handle [" + event + "]" + " in context [" + context + "]");
    }
    try {

      // The raw value is kept apart from the resolved state so that an empty field (null) can be
      // told from a value that names no registered state.
      String rawState = getRawState(context);
      SimpleState originalState = loadState(context);
      SimpleState fromState = originalState;

      // initial state
      if (Event.TO_INITIAL.equals(event) || originalState == null && rawState == null) {
        fromState = transitToInitial(context);
        if (log.isDebugEnabled()) {
          log.debug("Transite to initial [" + fromState + "]");
        }
      }

      if (fromState != null) {

        SimpleState toState = transit(fromState, event, context);

        if (!fromState.equals(toState)) {
          if (log.isDebugEnabled()) {
            log.debug("Transite from [" + fromState + "] to [" + toState + "]");
          }
        }

        // Time events are planned only for a non-null issue that is not a draft.
        final Entity issue = context.getIssue().getIssue();
        if ((EntityOperations.equals(issue, null) == false) && (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue))) {
          // plan time events
          if (originalState == null || EntityOperations.isNew(issue) || !fromState.equals(toState)) {
            planTimeEvents(toState, context);
          }
        } else {
          if (log.isTraceEnabled()) {
            log.trace("Skip time events planning for draft.");
          }
        }
        // The state name is written even when it is unchanged and even for drafts.
        saveState(context, toState);
      }

    } catch (Throwable e) {
      RuntimeException ex = RhinoRuleLoader.handleException(e);
      throw StateMachine.this.wrapRuntimeException(ex, context);
    }
    return true;
  }

  /**
   * Wraps the name in an Event and goes through the static handleEvent, so the call runs inside
   * the rule loader's context that handle asserts.
   */
  public void handle(String event, final Entity i) {
    handleEvent(i, this, new Event(event));
  }

  /**
   * Actions are collected while the root enters its initial path, and they run in list order only
   * after the stable state is known; that state is returned.
   */
  public SimpleState transitToInitial(EventContext context) {
    List<Action> actions = ListSequence.fromList(new ArrayList<Action>());
    SimpleState stableState = rootState.enterToState(actions);
    final EventContext context2 = context;
    ListSequence.fromList(actions).visitAll(new IVisitor<Action>() {
      public void visit(Action it) {
        it.action(context2);
      }
    });
    return stableState;
  }

  private SimpleState transit(SimpleState simpleState, Event event, final EventContext context) {
    List<Action> actions = ListSequence.fromList(new ArrayList<Action>());
    // findTransition may add actions to the list; when it returns null those actions are dropped
    // and the state stays the same.
    Transition selectedTransition = simpleState.findTransition(event, context, actions);
    if (selectedTransition == null) {
      return simpleState;
    }

    // A transition with no target is internal: only its own action runs, collected actions are
    // ignored and no state is entered or left.
    if (selectedTransition.getTarget() == null) {
      // internal transition
      if (selectedTransition.getAction() != null) {
        selectedTransition.getAction().action(context);
      }
      return simpleState;
    } else {
      // external transition
      selectedTransition.getTarget().addAction(actions, selectedTransition.getAction());

      SimpleState target = selectedTransition.getTarget().enterToState(actions);

      final EventContext context2 = context;
      ListSequence.fromList(actions).visitAll(new IVisitor<Action>() {
        public void visit(Action it) {
          it.action(context2);
        }
      });

      return target;
    }
  }

  /**
   * Each TimeEvent among the state's transition keys is queued once, due its period in
   * milliseconds from now; for example, a period of 3600000 makes it due one hour after this call.
   */
  private void planTimeEvents(final SimpleState simpleState, final EventContext context) {
    if (log.isTraceEnabled()) {
      log.trace("Plan time events for state [" + simpleState + "]");
    }
    SetSequence.fromSet(MapSequence.fromMap(simpleState.getTransitions()).keySet()).visitAll(new IVisitor<Event>() {
      public void visit(Event event) {
        if (event instanceof TimeEvent) {
          TimeEvent timeEvent = (TimeEvent) event;
          if (log.isDebugEnabled()) {
            log.debug("Schedule time event [" + timeEvent.getName() + "]");
          }
          ScheduledEventsQueueImpl ev = ((ScheduledEventsQueueImpl) (ServiceLocator.getBean("scheduledEventsQueue")));
          ev.add(context.getIssue().getIssue(), System.currentTimeMillis() + timeEvent.getPeriod(), timeEvent.getName());
        }
      }
    });
  }

  /**
   * False when the stored value names no registered state; entry from the initial state is checked
   * separately by canHandleEventFromInitialState.
   */
  public boolean canHandleEvent(Event event, EventContext context) {
    SimpleState simpleState = loadState(context);
    return simpleState != null && MapSequence.fromMap(simpleState.getTransitions()).containsKey(event);
  }

  public boolean canHandleEventFromInitialState(Event event) {
    SimpleState initialState = getInitialState();
    return initialState != null && MapSequence.fromMap(initialState.getTransitions()).containsKey(event);
  }

  public SimpleState loadState(EventContext context) {
    return MapSequence.fromMap(states).get(getRawState(context));
  }

  /**
   * Returns the localized field value; the state lookup always uses the non-localized value from
   * getRawState.
   */
  public String getLocalizedState(EventContext context) {
    return context.getIssue().getString(getStateFieldName());
  }

  public String getRawState(EventContext context) {
    return context.getIssue().getNonLocalizedString(getStateFieldName());
  }

  private void saveState(EventContext context, SimpleState state) {
    context.getIssue().setString(getStateFieldName(), state.getName());
  }

  /**
   * With create set, the path must hold at least one element, because its last element becomes the
   * key in the states map; without create this is only a lookup under the root.
   */
  public SimpleState getState(boolean create, String... path) {
    SimpleState s = rootState.getState(create, 0, path);
    if (create) {
      MapSequence.fromMap(states).put(path[path.length - 1], s);
    }
    return s;
  }

  /**
   * Collects the non-time events of every registered state's transitions by name; when two events
   * share a name, the one visited last is kept.
   */
  public Map<String, Event> getEvents() {
    final Map<String, Event> events = MapSequence.fromMap(new HashMap<String, Event>());
    Sequence.fromIterable(MapSequence.fromMap(states).values()).visitAll(new IVisitor<SimpleState>() {
      public void visit(SimpleState st) {
        Sequence.fromIterable(MapSequence.fromMap(st.getTransitions()).values()).visitAll(new IVisitor<List<Transition>>() {
          public void visit(List<Transition> tl) {
            ListSequence.fromList(tl).visitAll(new IVisitor<Transition>() {
              public void visit(Transition transition) {
                Event event = transition.getEvent();
                if (!(event instanceof TimeEvent)) {
                  MapSequence.fromMap(events).put(event.getName(), event);
                }
              }
            });
          }
        });
      }
    });
    return events;
  }

  public Map<Event, List<Transition>> getTransitions(EventContext ectx) {
    SimpleState state = loadState(ectx);
    if (state == null) {
      return EMPTY;
    }
    return state.getTransitions();
  }

  public Iterable<SimpleState> getStates() {
    return MapSequence.fromMap(states).values();
  }

  public SimpleState getInitialState() {
    return rootState.getInitialState();
  }

  public String getStateFieldName() {
    return myStateFieldName;
  }

  public void setStateFieldName(String value) {
    myStateFieldName = value;
  }


  /**
   * Uses a fresh context for each call and applies its iterable changes only after handle returns.
   */
  public static void handleEvent(final Entity issue, final StateMachine stateMachine, final Event event) {
    ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EventContext context = new EventContext(issue);
        context.setRuleFqName(stateMachine.fqName);
        stateMachine.handle(event, context);
        context.applyIterableChanges();
      }
    });
  }

  /**
   * One context is shared by all machines; the rule name is reset before each one, and iterable
   * changes are applied once, after the last machine.
   */
  public static void handleEvent(final Entity issue, final Iterable<StateMachine> stateMachines, final Event event) {
    ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final EventContext context = new EventContext(issue);
        Sequence.fromIterable(stateMachines).visitAll(new IVisitor<StateMachine>() {
          public void visit(StateMachine it) {
            context.setRuleFqName(it.fqName);
            it.handle(event, context);
          }
        });
        context.applyIterableChanges();
      }
    });
  }
}
