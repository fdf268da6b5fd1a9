/*
 * Static helpers that change an issue entity to fit an agile board: they link subtasks, walk an
 * issue with its subtask tree, read its resolved flag and allowed states, move it to a column's
 * value, and edit its fields to match a saved query. Column moves read the value from the column,
 * then write it through the state prototype of the column's agile, either directly or by firing a
 * state machine event. The query path parses the query once. It then hands each request part to
 * MakeSatisfyQueryRequestExecutor, which writes to the issue, and rechecks the whole parsed query
 * against the issue after each part.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.State;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.TimeEvent;
import jetbrains.youtrack.workflow.model.Transition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class IssueExt {

  protected static Log log = LogFactory.getLog(IssueExt.class);

  /**
   * Only the local part of the entity id is returned; forItAndAllSubtasks keys its visited set on
   * it, so it relies on these ids being distinct among the issues walked.
   */
  public static long getLocalId(Entity issue) {
    return issue.getId().getLocalId();
  }

  public static void addSubtask(Entity issue, Entity subtask) {
    // The subtask link type is fetched from the bean twice: once to get its implementation and
    // once to pass as the link type, with issue on the parent side.
    IssueLinkPrototypeImpl linkType = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype"));
    linkType.link(issue, subtask, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask());
  }

  /**
   * Resolves the project custom field for statePrototype in the issue's project, takes that
   * field's bundle and returns the bundle's elements; the same lookup chain runs four times, so it
   * must give the same result each time within one call.
   */
  public static Iterable<Entity> getPossibleStates(Entity issue, Entity statePrototype) {
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), statePrototype), "ProjectCustomField")).getBundle(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), statePrototype)), "FieldBundle"), "FieldBundle")).getElements(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), statePrototype), "ProjectCustomField")).getBundle(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), statePrototype)), "FieldBundle"));
  }

  /**
   * True only when the issue's current value for statePrototype is a State entity whose isResolved
   * flag is set; an empty or non-State value gives false.
   */
  public static boolean isResolved(Entity issue, Entity statePrototype) {
    Object state = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "CustomFieldPrototype")).getValue(issue, statePrototype);
    if (DnqUtils._instanceOf(state, "State")) {
      return (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(state, "State"), "isResolved", Boolean.class, null);
    }
    return false;
  }

  /**
   * Runs f on the issue and then depth first on each subtask, with a fresh visited set for every
   * top-level call.
   */
  public static void forItAndAllSubtasks(Entity issue, @NotNull final _FunctionTypes._void_P1_E0<? super Entity> f) {
    forItAndAllSubtasks(issue, f, new LongHashSet());
  }

  private static void forItAndAllSubtasks(Entity issue, @NotNull final _FunctionTypes._void_P1_E0<? super Entity> f, @NotNull final LongHashSet visited) {
    long id = getLocalId(issue);
    // Ids already seen are skipped, so a subtask reached by two paths is handled once, and a loop
    // such as A under B under A ends instead of recursing forever.
    if (visited.contains(id)) {
      return;
    }
    f.invoke(issue);
    // The id is marked before recursing into children; if f throws, the id is not recorded and the
    // exception ends the walk.
    visited.add(id);
    Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getSubtasks(issue)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        forItAndAllSubtasks(it, f, visited);
      }
    });
  }

  /**
   * Writes the column's value for this issue into the agile's state field with no workflow check;
   * a column with no value leaves the issue unchanged.
   */
  public static void setColumn(Entity issue, Entity column) {
    Entity value = ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).getFieldValue(issue, column);
    if (!(EntityOperations.equals(value, null))) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(column, "agile"), "statePrototype"), "CustomFieldPrototype")).setValue(issue, value, AssociationSemantics.getToOne(AssociationSemantics.getToOne(column, "agile"), "statePrototype"));
    }
  }

  /**
   * The do/while(false) lets each break skip the transition. Nothing happens when the column has
   * no value or the issue already holds exactly that value (entity equality).
   */
  public static void setColumnWithStateMachine(Entity issue, Entity column, StateMachine stateMachine) {
    Entity value = ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).getFieldValue(issue, column);
    do {
      if (EntityOperations.equals(value, null)) {
        break;
      }
      if (EntityOperations.equals(value, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(column, "agile"), "statePrototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(column, "agile"), "statePrototype")))) {
        break;
      }
      // getMatchingEvent throws LogicException when no event leads to the value, so the state
      // stays as it was.
      Event event = getMatchingEvent(issue, stateMachine, value);
      stateMachine.handle(event.getName(), issue);
    } while (false);
  }

  /**
   * Finds a non-time event with a transition, as given for this issue, whose target state has
   * stateValue's name; the first match in the map's key order wins, e.g. events Start to In
   * Progress and Fix to Fixed, with value Fixed, return Fix.
   */
  public static Event getMatchingEvent(Entity issue, @NotNull StateMachine stateMachine, Entity stateValue) {
    String state = (String) PrimitiveAssociationSemantics.get(stateValue, "name", String.class, null);
    EventContext ec = new EventContext(issue);
    Map<Event, List<Transition>> events = stateMachine.getTransitions(ec);
    for (Event e : events.keySet()) {
      // Time events are never chosen, even when one of their targets matches.
      if (e instanceof TimeEvent) {
        continue;
      }
      for (Transition trans : events.get(e)) {
        State target = trans.getTarget();
        if (target != null && state.equals(target.getName())) {
          return e;
        }
      }
    }
    // The message names the machine's current localized state and the presentation of the wanted
    // value.
    throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueExt.No_matching_events_found_to_transit_from_{0}_to_{1}", new Object[]{stateMachine.getLocalizedState(ec), ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(stateValue, "LocalizableField")).getPresentation(stateValue)}));
  }

  public static void makeSatisfyQuery(Entity issue, String queryString) {
    // Passes null folders, so the parser gets no project scope.
    makeSatisfyQuery(issue, queryString, null);
  }

  public static void makeSatisfyQuery(Entity issue, Entity agile) {
    // An agile with a missing or empty query does nothing; otherwise the query is scoped to the
    // agile's projects.
    String queryString = (String) PrimitiveAssociationSemantics.get(agile, "query", String.class, null);
    if (isNotEmpty_6b8dhw_a0a0j(queryString)) {
      makeSatisfyQuery(issue, queryString, AssociationSemantics.getToMany(agile, "projects"));
    }
  }

  public static boolean isNotEmpty_6b8dhw_a0a0j(String str) {
    return str != null && str.length() > 0;
  }

  public static void makeSatisfyQuery(Entity issue, String queryString, Iterable<Entity> folders) {
    Context context = new Context();
    Parser parser = ((Parser) ServiceLocator.getBean("parser"));
    ParseResult parseResult = parser.parse(folders, queryString, context);
    // Any parse error for the current user ends the call silently, with no change and no warning.
    if (Sequence.fromIterable(parseResult.getParseErrors(context, CurrentUserResidence.getResident())).isNotEmpty()) {
      return;
    }
    ASTNode ast = parseResult.getAST();
    // Only request parts that are not tied to a project other than the issue's are tried, in
    // order.
    Iterable<ASTNode> requests = AgileAstUtil.getSearchRequestPartWithoutDifferentProject(ast, AssociationSemantics.getToOne(issue, "project"));
    for (ASTNode request : Sequence.fromIterable(requests)) {
      // Each part gets a fresh Context so state from an earlier try does not carry over; values a
      // failed part wrote to the issue are not undone.
      context = new Context();
      new MakeSatisfyQueryRequestExecutor(issue).filter(request, context, CurrentUserResidence.getResident());
      // Stops at the first part after which the whole parsed query matches the issue.
      if (parseResult.matchesIssue(issue, context, CurrentUserResidence.getResident())) {
        return;
      }
    }
    // Reached when no part made the issue match, including when there were no parts at all.
    if (log.isWarnEnabled()) {
      log.warn("Failed to make issue satisfy query {" + queryString + "}");
    }
  }
}
