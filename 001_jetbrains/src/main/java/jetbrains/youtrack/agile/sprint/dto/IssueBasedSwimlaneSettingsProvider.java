/*
 * Builds swimlanes from issues. An issue becomes a swimlane when one of its values for the given
 * custom field prototype has a name in the configured value set. addIssue places each issue once,
 * memoised by local id in processedIssues. Swimlane issues become rows in the ordered swimlane
 * set, other issues are nested under their parent's container through recursion, and the rest
 * become cards in the board's orphans container. The constructor captures the agile's projects,
 * version prototype, sprint versions, current user and parsed agile query, and issueMatchesBoard
 * uses these to decide whether a parent issue is kept.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.Nullable;

public class IssueBasedSwimlaneSettingsProvider implements SwimlaneSettingsProvider{

  private final Entity prototype;
  private final Set<String> values;
  private final OrderedIssuesIterable<IssueSwimlaneRow> swimlanes;
  private final Set<Entity> agileProjects;
  private final Entity sprint;
  /**
   * Captured once at construction and used for board matching. canCreateSwimlane, by contrast,
   * reads the current user on every call.
   */
  private Entity me;
  private ParseResult parseResult;
  private Context ctx;
  private Entity versionPrototype;
  /**
   * Null when the sprint has no version name.
   */
  private Set<Object> sprintVersions;

  public IssueBasedSwimlaneSettingsProvider(Entity sprint, Entity prototype, Iterable<String> values) {
    this.sprint = sprint;
    this.me = CurrentUserResidence.getResident();
    this.agileProjects = new HashSet<Entity>(SetSequence.fromSet(new HashSet<Entity>()).addSequence(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "projects"))).toListSequence());
    this.versionPrototype = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "versionPrototype");
    this.sprintVersions = PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null) == null ? null : new HashSet<Object>(SetSequence.fromSet(new HashSet<Object>()).addSequence(Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersions(sprint))).toListSequence());
    this.prototype = prototype;
    // Copied into a set, so duplicate configured values collapse into one.
    this.values = SetSequence.fromSetWithValues(new HashSet<String>(), values);
    this.swimlanes = new OrderedIssuesIterable<IssueSwimlaneRow>(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getSwimlanesSortOrder(sprint));
    initQuery(sprint);
  }

  private void initQuery(Entity sprint) {
    String query = PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "query", String.class, null);
    // With an empty or missing agile query, ctx and parseResult stay null.
    if (query != null && query.length() > 0) {
      this.ctx = new Context();
      parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(null, query, ctx);
    }
  }

  public boolean isSwimlane(Entity issue) {
    // A null issue, such as a missing parent, is never a swimlane.
    if (EntityOperations.equals(issue, null)) {
      return false;
    }
    // Maps each field value to its name and tests it against the configured set. For example,
    // values {"Epic"} and an issue whose field value is named "Epic" give true.
    return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(it, "Field"), "name", String.class, null);
      }
    }).intersect(SetSequence.fromSet(values)).isNotEmpty();
  }

  public boolean canCreateSwimlane() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
  }

  public ITasksContainer addIssue(Board board, Entity issue, LongHashMap<ITasksContainer> processedIssues, @Nullable Set<Long> hiddenSwimlanes) {
    long issueLocalId = IssueExt.getLocalId(issue);
    ITasksContainer container = processedIssues.get(issueLocalId);
    // Returning the stored container avoids creating a second container for an issue. It also
    // stops repeated recursion when several subtasks share a parent.
    if (container != null) {
      return container;
    }
    Entity supertask = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
    boolean isSwimlane = isSwimlane(issue);
    // Evaluated as isSwimlane || (!isSwimlane(supertask) && !issueMatchesBoard(supertask)). The
    // parent is dropped when the issue is itself a swimlane, or when the parent is neither a
    // swimlane nor matched by the board.
    if (isSwimlane || !(isSwimlane(supertask)) && !(issueMatchesBoard(supertask))) {
      supertask = null;
    }
    if (EntityOperations.equals(supertask, null)) {
      if (isSwimlane) {
        // A null hiddenSwimlanes set means no swimlane is hidden.
        container = new IssueSwimlaneRow(board, issue, hiddenSwimlanes == null ? false : hiddenSwimlanes.contains(issueLocalId));
        swimlanes.add((IssueSwimlaneRow) container);
      } else {
        // This BoardTask constructor adds the card to the board's orphans container.
        container = new BoardTask(board, board.getOrphans(), issue);
      }
      processedIssues.put(issueLocalId, container);
      return container;
    }
    BoardTask task = new BoardTask(board, issue);
    // The card is stored under its own id before its parent is resolved, so later calls for this
    // issue return it.
    processedIssues.put(issueLocalId, task);
    // Recursion resolves the parent's container, creating it if needed. Example: for subtask S of
    // swimlane issue P, this creates P's row, and S is then added to it.
    container = addIssue(board, supertask, processedIssues, hiddenSwimlanes);
    // The child is kept only if the container's addTask keeps it; a BoardTask container ignores
    // children. The card itself is returned, not the container.
    container.addTask(task);
    return task;
  }

  private boolean issueMatchesBoard(Entity issue) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).issueMatchesSprint(issue, versionPrototype, agileProjects, sprintVersions, parseResult, me, sprint);
  }

  public SwimlaneRow getSwimlaneById(long swimlaneId) {
    // A linear scan by issue local id, returning null when no row matches.
    for (IssueSwimlaneRow s : Sequence.fromIterable(swimlanes)) {
      if (s.getEntityLocalId() == swimlaneId) {
        return s;
      }
    }
    return null;
  }

  public void initSwimlanes(Board board, @Nullable Set<Long> hiddenSwimlanes) {
    // issue-based swimlanes are created in addIssue
  }

  public Iterable<? extends SwimlaneRow> getSwimlanes() {
    // Rows come back in the sprint's swimlane sort order, which is used to build the iterable.
    return swimlanes;
  }

  public int getSwimlanesSize() {
    return swimlanes.size();
  }

  public boolean hasSwimlanes() {
    return swimlanes.isEmpty() == false;
  }
}
