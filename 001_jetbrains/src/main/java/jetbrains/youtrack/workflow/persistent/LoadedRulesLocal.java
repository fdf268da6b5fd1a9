/*
 * Caches loaded workflow rules by persistent entity id, and, per project, the state-machine field
 * map, the set of action rules and whether each rule, by fully qualified name, is valid for that
 * project. Every getter first reattaches the entity to the current transaction; null or
 * not-yet-saved entities are computed fresh and never stored, while saved ones are computed on
 * first request and then read from the map. Invalidation replaces whole maps:
 * clearRuleIsApplicable resets only the applicability map, clear also resets the two project maps,
 * and clearAll also resets the rule map. addedSync and removedSync notify registered RuleListeners
 * of rules loaded or dropped.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessActionRule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class LoadedRulesLocal {

  protected static Log log = LogFactory.getLog(LoadedRulesLocal.class);

  /**
   * Keyed by the persistent entity id, so the same stored rule reached through different transient
   * entities shares one loaded Rule.
   */
  private Map<EntityId, Rule> rules;
  private Map<Entity, Map<String, StateMachine>> stateMachineFields;
  private Map<Entity, Set<StatelessActionRule>> actionRules;
  /**
   * Two levels: project, then rule fully qualified name, then the cached validity result.
   */
  private Map<Entity, Map<String, Boolean>> ruleIsApplicable;

  /**
   * addedSync and removedSync read this list through the loadedRulesLocal bean, not through this
   * instance.
   */
  List<RuleListener> listeners = ListSequence.fromList(new ArrayList<RuleListener>());

  private LoadedRulesLocal() {
    clearAll();
  }

  void clear() {
    // Clearing installs new maps instead of emptying the old ones, so a caller still holding the
    // old map finishes against it while later lookups start empty.
    stateMachineFields = new ConcurrentHashMap<Entity, Map<String, StateMachine>>();
    actionRules = new ConcurrentHashMap<Entity, Set<StatelessActionRule>>();
    clearRuleIsApplicable();
  }

  void clearRuleIsApplicable() {
    ruleIsApplicable = new ConcurrentHashMap<Entity, Map<String, Boolean>>();
  }

  /**
   * Also drops the loaded rules themselves; the constructor calls this so every map exists before
   * first use.
   */
  void clearAll() {
    rules = new ConcurrentHashMap<EntityId, Rule>();
    clear();
  }

  /**
   * getRule loads and, for a saved entity, caches the rule before any listener is told. An
   * exception from one listener is logged and the rest are still notified.
   */
  void addedSync(Entity added) {
    final Rule rule = getRule(added);
    ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).visitAll(new IVisitor<RuleListener>() {
      public void visit(RuleListener it) {
        try {
          it.addedRule(rule);
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error("Exception while notifing listener: ", e);
          }
        }
      }
    });
  }

  void removedSync(Entity removed) {
    // Listeners are told only when a cached Rule was actually removed; an uncached or unsaved rule
    // produces no removedRule call.
    final Rule rule = removeRule(removed);
    if (rule != null) {
      ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).visitAll(new IVisitor<RuleListener>() {
        public void visit(RuleListener it) {
          try {
            it.removedRule(rule);
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Exception while notifing listener: ", e);
            }
          }
        }
      });
    }
  }

  @NotNull
  Rule getRule(Entity workflowRule) {
    // The entity is reattached to the current transaction and cast to WorkflowRule, and the null
    // and unsaved checks apply to that result.
    workflowRule = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) workflowRule), "WorkflowRule");
    // rules that are not persisted yet are not cached
    if (EntityOperations.equals(workflowRule, null) || EntityOperations.isNew(workflowRule)) {
      return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).loadRule(workflowRule);
    }
    EntityId id = ((TransientEntity) workflowRule).getPersistentEntity().getId();
    // On a miss the rule is loaded once and stored, so later calls for the same id return the same
    // Rule object until removeRule or clearAll.
    Rule r = rules.get(id);
    if (r == null) {
      r = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).loadRule(workflowRule);
      rules.put(id, r);
    }
    return r;
  }

  Rule removeRule(Entity workflowRule) {
    workflowRule = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) workflowRule), "WorkflowRule");
    Rule rule = null;
    // Unsaved or null entities are never cached, so there is nothing to remove and null is
    // returned.
    if (!(EntityOperations.equals(workflowRule, null) || EntityOperations.isNew(workflowRule))) {
      EntityId id = ((TransientEntity) workflowRule).getPersistentEntity().getId();
      rule = rules.remove(id);
    }
    return rule;
  }

  @NotNull
  Map<String, StateMachine> getStateMachineFieldsMap(Entity project) {
    // Same pattern as getRule: a null or unsaved project gets a freshly built map that is not
    // stored.
    project = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) project), "Project");
    if (EntityOperations.equals(project, null) || EntityOperations.isNew(project)) {
      return WorkflowRuleImpl.createStateMachineFieldsMap(project);
    }
    // Keyed by the reattached project entity itself, not by its id.
    Map<String, StateMachine> fieldsMap = stateMachineFields.get(project);
    if (fieldsMap == null) {
      fieldsMap = WorkflowRuleImpl.createStateMachineFieldsMap(project);
      stateMachineFields.put(project, fieldsMap);
    }
    return fieldsMap;
  }

  @NotNull
  Set<StatelessActionRule> getActionRulesForProject(Entity project) {
    project = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) project), "Project");
    if (EntityOperations.equals(project, null) || EntityOperations.isNew(project)) {
      // This uncached path returns the modifiable set as built; only cached sets are wrapped
      // read-only below.
      return collectActionRulesForProject(project);
    }
    Set<StatelessActionRule> rules = actionRules.get(project);
    if (rules == null) {
      rules = collectActionRulesForProject(project);
      actionRules.put(project, rules);
    }
    // The cached set is shared by all callers, so it is handed out read-only.
    return Collections.unmodifiableSet(rules);
  }

  boolean isRuleApplicable(Entity project, Rule rule) {
    project = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) project), "Project");
    // A null rule is never applicable; this is checked after reattaching the project.
    if (rule == null) {
      return false;
    }
    if (EntityOperations.equals(project, null) || EntityOperations.isNew(project)) {
      return CheckerExtensions.isValid(rule, project);
    }
    // The inner map is created on first use for a project; rules with the same fully qualified
    // name share one cached answer per project.
    Map<String, Boolean> rules = ruleIsApplicable.get(project);
    if (rules == null) {
      rules = new ConcurrentHashMap<String, Boolean>();
      ruleIsApplicable.put(project, rules);
    }
    String fqName = rule.getFqName();
    Boolean isApplicable = rules.get(fqName);
    if (isApplicable == null) {
      isApplicable = CheckerExtensions.isValid(rule, project);
      rules.put(fqName, isApplicable);
    }
    return isApplicable;
  }

  public void handleArchivedProjectStateChange(Entity project) {
    // Only rules currently held in the cache are told; rules not yet loaded will see the project's
    // new state when they load.
    for (Rule rule : CollectionSequence.fromCollection(rules.values())) {
      rule.handleArchivedProjectStateChange(project);
    }
  }

  private Set<StatelessActionRule> collectActionRulesForProject(Entity project) {
    // Queries rules whose projects link holds this project, keeps the action rules and gathers
    // their loaded StatelessActionRule objects into a new HashSet, so a rule reached twice is
    // counted once.
    return SetSequence.fromSetWithValues(new HashSet<StatelessActionRule>(), Sequence.fromIterable(QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", project))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity rule) {
        return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isActionRule(rule);
      }
    }).select(new ISelector<Entity, StatelessActionRule>() {
      public StatelessActionRule select(Entity rule) {
        return (StatelessActionRule) ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).getRule(rule);
      }
    }));
  }
}
