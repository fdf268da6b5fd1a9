/*
 * Holds the persistent behaviour of workflow rule entities, each of which stores a script blob, a
 * name, a link to its workflow and a to-many link to the projects it is attached to. Before a
 * flush, a new or changed script is loaded through the rule loader, and the loaded Rule's name is
 * written back into the entity. Instance methods take the entity as a parameter and are reached
 * through the instance that run() registers for the entity type. Reads of compiled rules,
 * per-project state machine maps, action rules and rule listeners all go through the
 * "loadedRulesLocal" bean. Static helpers query rules by project, filter compiled rules by kind,
 * and find a rule by its "workflow->rule" name.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.checker.ValidationProblem;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.RhinoRuleLoader;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessActionRule;
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
import jetbrains.youtrack.workflow.model.StatelessRule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowRuleImpl extends BasePersistentClassImpl {

  /**
   * Entity type key, used both to register this instance and to fetch it in the static
   * constructors.
   */
  private static String __ENTITY_TYPE__ = "WorkflowRule";
  protected static Log log = LogFactory.getLog(WorkflowRuleImpl.class);

  /**
   * Registers this object as the handler for "WorkflowRule" entities; the static constructors and
   * every getPersistentClassInstance lookup below depend on this registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Sets the initial name, but the before-flush trigger replaces it with the loaded rule's name
   * when the new entity is flushed.
   */
  protected Entity _constructor(String name,
                                String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Only new entities or entities whose script changed are validated, so edits to other
    // properties never reload the script.
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges(((TransientEntity) entity), "script")) {
      // Empty means null or zero length, per isEmpty; a whitespace-only script passes this check.
      if (isEmpty(PrimitiveAssociationSemantics.getBlobAsString(entity, "script"))) {
        // A removed entity gets a validation error without the entity reference; otherwise the
        // entity is attached to the error.
        throw (EntityOperations.isRemoved(entity) ?
          new ConstraintsValidationException(new UserConstraintValidationException((ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("WorkflowRule.Script_is_empty"))) :
          new ConstraintsValidationException(new UserConstraintValidationException((ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("WorkflowRule.Script_is_empty"), ((TransientEntity) entity))));
      }
      Rule rule;
      if ((rule = loadRule(entity)) == null) {
        throw (EntityOperations.isRemoved(entity) ?
          new ConstraintsValidationException(new UserConstraintValidationException((ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("WorkflowRule.Loaded_rule_is_null"))) :
          new ConstraintsValidationException(new UserConstraintValidationException((ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("WorkflowRule.Loaded_rule_is_null"), ((TransientEntity) entity))));
      }
      // The stored name always comes from the rule the script defines, so getFqName reflects the
      // script rather than the constructor argument.
      PrimitiveAssociationSemantics.set(entity, "name", rule.getName(), String.class);
    }
  }

  /**
   * Example: a workflow named "w" holding a rule named "r" gives "w->r"; a missing name appears as
   * "null" through string concatenation.
   */
  public String getFqName(final Entity workflowRule) {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(workflowRule, "workflow"), "name", String.class, null) + "->" + PrimitiveAssociationSemantics.get(workflowRule, "name", String.class, null);
  }

  /**
   * Checks the rule obtained through getRule against the given project.
   */
  public Iterable<ValidationProblem> checkRule(final Entity project, final Entity workflowRule) {
    return CheckerExtensions.check(getRule(workflowRule), project);
  }

  /**
   * Applicability is decided by the loadedRulesLocal bean for the rule that getRule returns.
   */
  public boolean isApplicable(final Entity project, final Entity workflowRule) {
    return (((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).isRuleApplicable(project, ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).getRule(workflowRule)));
  }

  /**
   * Loads straight from the stored script and fully qualified name and binds the result to its
   * entity via setOwner; the flush trigger uses this, while readers go through getRule.
   */
  Rule loadRule(final Entity workflowRule) {
    final Rule rule = loadRule(PrimitiveAssociationSemantics.getBlobAsString(workflowRule, "script"), ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).getFqName(workflowRule));
    rule.setOwner(workflowRule);
    return rule;
  }

  /**
   * Any exception from the bean is logged at warn level and swallowed, so callers receive null;
   * the instanceof checks below then yield false.
   */
  public Rule getRule(final Entity workflowRule) {
    Rule rule = null;
    try {
      rule = ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getRule(workflowRule);
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't load rule " + PrimitiveAssociationSemantics.get(workflowRule, "name", String.class, null), e);
      }
    }
    return rule;
  }

  /**
   * Delegates to the persistent class of the rule's workflow.
   */
  public Entity getOwner(final Entity workflowRule) {
    return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(workflowRule, "workflow"), "Workflow")).getOwner(AssociationSemantics.getToOne(workflowRule, "workflow"));
  }

  /**
   * Counts any attached project, regardless of applicability; getActive applies the applicability
   * filter instead.
   */
  public boolean isActive(final Entity workflowRule) {
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(workflowRule, "projects")));
  }

  /**
   * This and the three kind checks below return false when getRule returns null, because
   * instanceof is false for null.
   */
  public boolean isStatemachineRule(final Entity workflowRule) {
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).getRule(workflowRule) instanceof StateMachine;
  }

  public boolean isStatelessRule(final Entity workflowRule) {
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).getRule(workflowRule) instanceof StatelessRule;
  }

  public boolean isScheduledRule(final Entity workflowRule) {
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).getRule(workflowRule) instanceof StatelessOnScheduleRule;
  }

  public boolean isActionRule(final Entity workflowRule) {
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(workflowRule, "WorkflowRule")).getRule(workflowRule) instanceof StatelessActionRule;
  }

  /**
   * attach and detach only change the projects link; no rule is loaded.
   */
  public void attach(final Entity project, final Entity workflowRule) {
    DirectedAssociationSemantics.createToMany(workflowRule, "projects", project);
  }

  public void detach(final Entity project, final Entity workflowRule) {
    DirectedAssociationSemantics.removeToMany(workflowRule, "projects", project);
  }

  /**
   * Example: rule "r" attached to projects "A" and "B" prints "r[A,B]"; a project without a name
   * shows IssueFolderImpl.getNullName().
   */
  public String print(final Entity workflowRule) {
    return PrimitiveAssociationSemantics.get(workflowRule, "name", String.class, null) + "[" + IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(workflowRule, "projects")).select(new ISelector<Entity, String>() {
      public String select(Entity project) {
        return PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
      }
    }), ",") + "]";
  }

  /**
   * Static factories fetch the instance registered in run() and create the entity through it.
   */
  public static Entity constructor(String name) {
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Makes a project's attachments match the selection for one workflow: each of its rules in
   * selected is attached, every other rule of that workflow is detached, and rules of other
   * workflows are untouched.
   */
  public static void attach(final Entity project, final Entity workflow, final Iterable<Entity> selected) {
    for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(workflow, "rules"))) {
      if (QueryOperations.contains(selected, rule)) {
        ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).attach(project, rule);
      } else {
        ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).detach(project, rule);
      }
    }
  }

  /**
   * This method returns rules attached to the project independent on applicability
   */
  public static Iterable<Entity> getAttached(final Entity project) {
    // Pure link query on projects; no scripts are loaded.
    return QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", project));
  }

  /**
   * Returns the attached rules that are applicable to the project.
   */
  public static Iterable<Entity> getActive(final Entity project) {
    // Loads each attached rule through isApplicable and keeps only those the bean reports as
    // applicable.
    return Sequence.fromIterable(getAttached(project)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isApplicable(project, it);
      }
    });
  }

  /**
   * createStateMachineFieldsMap below builds a map of this shape, keyed by lowercased state field
   * name.
   */
  public static Map<String, StateMachine> getStateMachineFieldsMap(final Entity project) {
    return (((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getStateMachineFieldsMap(project));
  }

  public static Iterable<StateMachine> getStateMachines() {
    // Loads every rule in the store, drops anything that is not a StateMachine (including null
    // from failed loads), then casts.
    return Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).select(new ISelector<Entity, Rule>() {
      public Rule select(Entity it) {
        return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getRule(it);
      }
    }).where(new IWhereFilter<Rule>() {
      public boolean accept(Rule it) {
        return it instanceof StateMachine;
      }
    }).select(new ISelector<Rule, StateMachine>() {
      public StateMachine select(Rule it) {
        return (StateMachine) it;
      }
    });
  }

  public static Set<StatelessActionRule> getActionRulesForProjects(final Iterable<Entity> projects) {
    // Empty input gives a new empty set, and a single project returns the bean's set directly.
    // Several projects are merged into a fresh HashSet, so a rule shared by projects appears once,
    // by its equals and hashCode.
    if (QueryOperations.isEmpty(projects)) {
      return SetSequence.fromSet(new HashSet<StatelessActionRule>());
    } else if (QueryOperations.getSize(projects) == 1) {
      return ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getActionRulesForProject(QueryOperations.getFirst(projects));
    }

    return Sequence.fromIterable(projects).foldLeft(SetSequence.<StatelessActionRule>fromSet(new HashSet<StatelessActionRule>()), new ILeftCombinator<Entity, Set<StatelessActionRule>>() {
      public Set<StatelessActionRule> combine(Set<StatelessActionRule> s, Entity it) {
        // Only the accumulator is modified; the bean's per-project sets are read, not changed.
        return SetSequence.fromSet(s).addSequence(SetSequence.fromSet(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getActionRulesForProject(it)));
      }
    });
  }

  public static Iterable<StatelessActionRule> getActionRules() {
    // Same pipeline as getStateMachines, keeping StatelessActionRule instances instead.
    return Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).select(new ISelector<Entity, Rule>() {
      public Rule select(Entity it) {
        return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getRule(it);
      }
    }).where(new IWhereFilter<Rule>() {
      public boolean accept(Rule it) {
        return it instanceof StatelessActionRule;
      }
    }).select(new ISelector<Rule, StatelessActionRule>() {
      public StatelessActionRule select(Rule it) {
        return (StatelessActionRule) it;
      }
    });
  }

  /**
   * Uses attached rules, not only applicable ones. Keys are lowercased state field names, so two
   * state machines on "State" and "state" collide and the one visited later wins.
   */
  static Map<String, StateMachine> createStateMachineFieldsMap(final Entity project) {
    final Map<String, StateMachine> res = MapSequence.fromMap(new HashMap<String, StateMachine>());
    Sequence.fromIterable(getAttached(project)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        Rule r = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getRule(it);
        if (r instanceof StateMachine) {
          StateMachine sm = (StateMachine) r;
          MapSequence.fromMap(res).put(sm.getStateFieldName().toLowerCase(), sm);
        }
      }
    });
    return res;
  }

  public static StateMachine getStateMachine(Entity customFieldOfProjectCf) {
    // Resolves the project and prototype from a project custom field entity, then looks up by the
    // prototype's name.
    return getStateMachine(AssociationSemantics.getToOne(customFieldOfProjectCf, "project"), AssociationSemantics.getToOne(customFieldOfProjectCf, "prototype"));
  }

  @Nullable
  public static StateMachine getStateMachine(final Entity project, final Entity customFieldPrototype) {
    return getStateMachine(project, PrimitiveAssociationSemantics.get(customFieldPrototype, "name", String.class, null));
  }

  @Nullable
  public static StateMachine getStateMachine(final Entity project, final String customFieldName) {
    // A null or empty name returns null without touching the map; otherwise the name is lowercased
    // to match the lowercase keys.
    return !isEmpty(customFieldName) ? (jetbrains.youtrack.workflow.model.StateMachine) MapSequence.fromMap(getStateMachineFieldsMap(project)).get(customFieldName.toLowerCase()) : null;
  }

  @Nullable
  public static StateMachine getStateMachine(final Entity issue, final Event event) {
    // One context built for the issue is shared by every canHandleEvent call; the first state
    // machine of the issue's project that accepts the event is returned, or null if none does.
    final EventContext eventContext = new EventContext(issue);
    return (StateMachine) Sequence.fromIterable(getStateMachines(AssociationSemantics.getToOne(issue, "project"))).findFirst(new IWhereFilter<StateMachine>() {
      public boolean accept(StateMachine it) {
        return it.canHandleEvent(event, eventContext);
      }
    });
  }

  public static Iterable<StateMachine> getStateMachines(final Entity project) {
    // Values of the per-project field map, so there is one state machine per lowercased field
    // name.
    return MapSequence.fromMap(getStateMachineFieldsMap(project)).values();
  }

  public static void addRuleListener(final RuleListener listener) {
    // Listeners go straight into the bean's public listeners list.
    ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).addElement(listener);
  }

  public static void removeRuleListener(final RuleListener listener) {
    ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).removeElement(listener);
  }

  @Nullable
  public static Entity find(@NotNull final String fqName) {
    // Linear scan over all rules comparing full names; returns the first match or null, so
    // duplicate "workflow->rule" names resolve to whichever comes first.
    return QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return equal(fqName, ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getFqName(it));
      }
    }));
  }

  public static Rule loadRule(final String script, @Nullable final String fqName) {
    Rule rule;
    try {
      // Loader exceptions are logged with the message's default text and rethrown as
      // LocalizedLogicException carrying fqName, so a load failure reaches the caller as an
      // exception.
      rule = ServiceLocator.<RhinoRuleLoader>getBean("ruleLoader").load(script, fqName);
    } catch (Exception e) {
      final LocalizationObject cause = new LocalizationObject("WorkflowRule.Error_while_loading_script_for_rule_{0}", fqName);
      if (log.isErrorEnabled()) {
        log.error(cause.getDefaultMessage(), e);
      }
      throw new LocalizedLogicException(cause, e);
    }
    return rule;
  }

  public static boolean isEmpty(@Nullable final String value) {
    // Example: null and "" give true; " " gives false.
    return value == null || value.length() == 0;
  }

  private static boolean equal(Object first, Object second) {
    // Null-safe equality: two nulls are equal, and null never equals a non-null value.
    return (first != null ? first.equals(second) : first == second);
  }
}
