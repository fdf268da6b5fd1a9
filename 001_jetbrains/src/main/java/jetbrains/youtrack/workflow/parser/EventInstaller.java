package jetbrains.youtrack.workflow.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.PrefixTreeInstaller;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.RuleListener;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

/**
 * Keeps the prefix tree of event names that commands are matched against. install puts a new empty
 * tree under treeKey. The default instance, with tree key EVENT, then loads all state machines and
 * follows rule additions and removals. Subclass instances instead report rules through addEvent
 * and removeEvent. Both paths count the declarers of each name: the event enters the tree when its
 * name is first declared and leaves when the last declarer is gone.
 */
public class EventInstaller extends PrefixTreeInstaller<Event, EventFieldValue> implements IPrefixTreeInstaller {

  /**
   * Maps an event name to the state machines declaring it. After the last machine is removed, the
   * name maps to null rather than being deleted.
   */
  private Map<String, Set<StateMachine>> events = MapSequence.fromMap(new HashMap<String, Set<StateMachine>>());
  /**
   * Event name to the rules that declare it, for the installers of one kind of rule (see
   * addEvent).
   */
  private Map<String, Set<Rule>> ruleEvents = MapSequence.fromMap(new HashMap<String, Set<Rule>>());
  /**
   * True only for the public constructor; subclass instances skip loading state machines in
   * install.
   */
  private final boolean loadStateMachines;
  private String myName;

  public EventInstaller() {
    super(EventFieldValue.EVENT, false);
    loadStateMachines = true;
  }

  /**
   * An installer for the given tree; the subclass registers its rules through addEvent.
   */
  protected EventInstaller(String treeKey) {
    super(treeKey, false);
    loadStateMachines = false;
  }

  public void install() {
    PrefixTrees prefixTrees = ((PrefixTrees)ServiceLocator.getBean("prefixTrees"));
    // Each call puts a new, empty tree under treeKey.
    prefixTrees.putTree(treeKey, new PrefixTree<>(), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
    if (!(loadStateMachines)) {
      return;
    }

    // Existing state machines are added first; the listener then keeps the tree in step with later
    // changes, ignoring rules that are not state machines.
    Sequence.fromIterable(WorkflowRuleImpl.getStateMachines()).visitAll(new IVisitor<StateMachine>() {
      public void visit(StateMachine it) {
        EventInstaller.this.add(it);
      }
    });

    WorkflowRuleImpl.addRuleListener(new RuleListener() {
      public void addedRule(Rule r) {
        if (r instanceof StateMachine) {
          EventInstaller.this.add((StateMachine) r);
        }
      }

      public void removedRule(Rule r) {
        if (r instanceof StateMachine) {
          EventInstaller.this.remove((StateMachine) r);
        }
      }
    });
  }

  public void add(StateMachine stateMachine) {
    for (IMapping<String, Event> pair : MapSequence.fromMap(stateMachine.getEvents())) {
      // Only the first machine declaring a name inserts its Event into the tree; later ones just
      // join the set. For example, if M1 and M2 both declare "fix", the tree holds M1's event once
      // and the set is {M1, M2}.
      Set<StateMachine> stateMachines = MapSequence.fromMap(events).get(pair.key());
      if (stateMachines == null) {
        stateMachines = SetSequence.fromSet(new HashSet<StateMachine>());
        MapSequence.fromMap(events).put(pair.key(), stateMachines);
        add(pair.value());
      }
      SetSequence.fromSet(stateMachines).addElement(stateMachine);
    }
  }

  public void remove(StateMachine stateMachine) {
    for (IMapping<String, Event> pair : MapSequence.fromMap(stateMachine.getEvents())) {
      Set<StateMachine> stateMachines = MapSequence.fromMap(events).get(pair.key());
      // When the last machine leaves, the name's words are removed from the tree and the entry is
      // set to null, so a later add treats the name as new again.
      if (SetSequence.fromSet(stateMachines).isNotEmpty()) {
        SetSequence.fromSet(stateMachines).removeElement(stateMachine);
        if (SetSequence.fromSet(stateMachines).isEmpty()) {
          remove(pair.value());
          MapSequence.fromMap(events).put(pair.key(), null);
        }
      }
    }
  }

  /**
   * An event name stays in the tree while at least one rule declares it.
   */
  protected void addEvent(Event event, Rule rule) {
    // Keyed by name, so two Event objects with the same name share one entry, and only the first
    // of them is inserted into the tree.
    Set<Rule> rules = MapSequence.fromMap(ruleEvents).get(event.getName());
    if (rules == null) {
      rules = SetSequence.fromSet(new HashSet<Rule>());
      MapSequence.fromMap(ruleEvents).put(event.getName(), rules);
      add(event);
    }
    SetSequence.fromSet(rules).addElement(rule);
  }

  protected void removeEvent(Event event, Rule rule) {
    Set<Rule> rules = MapSequence.fromMap(ruleEvents).get(event.getName());
    // Acts only if the rule really was in the set, so removing an unknown rule or name does
    // nothing; unlike the events map, the entry is deleted outright.
    if (rules != null && rules.remove(rule) && rules.isEmpty()) {
      remove(event);
      MapSequence.fromMap(ruleEvents).remove(event.getName());
    }
  }

  private void remove(Event event) {
    // Removes every word key that getKey produced for the name, matching the keys the event was
    // inserted under.
    for (Tuples._2<String, Integer> key : Sequence.fromIterable(getKey(event))) {
      remove(treeKey, key._0(), null, plural);
    }
  }

  protected EventFieldValue createFieldValue(Event event, int matchingStart) {
    return new EventFieldValue(event, matchingStart);
  }

  protected Iterable<Tuples._2<String, Integer>> getKey(Event event) {
    // The keys are the words of the event name, split from position 0.
    return splitWords(event.getName(), 0);
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

}
