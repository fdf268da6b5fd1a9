/*
 * Implements a persistent issue filter that stores a flat set of criteria on an entity: projects,
 * assignees, reporters, subsystems, states, types, priorities, affected and fixed versions, date
 * periods and updaters, kept as links and boolean flags. The class declares no fields, and every
 * method takes the filter entity as thisEntity or filter. Members reach one another through the
 * instance that run registers. getIssues turns the active criteria into a store query by
 * intersecting one union of candidate issues per criterion, and matchesIssue applies the same
 * criteria to a single issue in memory. isEmpty, getPresentation and clear all walk the same list
 * of criteria, and both constructors call init so each flag has a stored value before it is read.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A criterion that is not set adds no restriction: getIssues skips its step and its matches method
 * returns true. A filter with nothing set therefore yields every issue whose project link is set.
 */
public class IssueSimpleFilterExprImpl extends jetbrains.charisma.persistent.IssueFilterExprImpl {
  /**
   * Registers this object under "IssueSimpleFilterExpr", the same name that every
   * getPersistentClassInstance lookup in this class passes before casting the result to
   * IssueSimpleFilterExprImpl. Those lookups rely on run having executed first.
   */
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueSimpleFilterExpr", this);
  }

  /**
   * Builds a new filter by calling constructor with no existing entity, so the copy is already
   * attached to view (when parent is null) or added to parent before any criterion is copied.
   * To-many criteria are linked one target at a time, which makes the copy point at the same
   * Project, User, IssueType and other entities as the source rather than at new ones. Flags and
   * to-one periods are then copied across.
   */
  @Override
  public Entity copy(Entity view, Entity parent, Entity thisEntity) {
    final Entity copy = constructor(view, parent, null);
    // Each to-many loop only adds links. The result therefore holds whatever the copy had after
    // construction plus every target of the source.
    for (Entity prj : new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "projects"))) {
      DirectedAssociationSemantics.createToMany(copy, "projects", prj);
    }
    for (Entity u : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "assignees"))) {
      DirectedAssociationSemantics.createToMany(copy, "assignees", u);
    }
    // The flags were already set to false by init inside constructor. These calls overwrite them
    // with the source's stored values, so a true flag on the source stays true on the copy.
    PrimitiveAssociationSemantics.set(copy, "assigneeMe", (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeMe", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(copy, "assigneeIsEmpty", (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeIsEmpty", Boolean.class, null), Boolean.class);
    for (Entity rep : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "reporters"))) {
      DirectedAssociationSemantics.createToMany(copy, "reporters", rep);
    }
    PrimitiveAssociationSemantics.set(copy, "reporterMe", (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "reporterMe", Boolean.class, null), Boolean.class);
    for (Entity t : new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(thisEntity, "types"))) {
      DirectedAssociationSemantics.createToMany(copy, "types", t);
    }
    for (Entity p : new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(thisEntity, "priorities"))) {
      DirectedAssociationSemantics.createToMany(copy, "priorities", p);
    }
    for (Entity s : new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(thisEntity, "states"))) {
      DirectedAssociationSemantics.createToMany(copy, "states", s);
    }
    for (Entity sub : new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(thisEntity, "subsystems"))) {
      DirectedAssociationSemantics.createToMany(copy, "subsystems", sub);
    }
    PrimitiveAssociationSemantics.set(copy, "noSubsystem", (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "noSubsystem", Boolean.class, null), Boolean.class);
    for (Entity av : new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "affectsVersions"))) {
      DirectedAssociationSemantics.createToMany(copy, "affectsVersions", av);
    }
    PrimitiveAssociationSemantics.set(copy, "affectsNoVersion", (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "affectsNoVersion", Boolean.class, null), Boolean.class);
    for (Entity fv : new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "fixedVersions"))) {
      DirectedAssociationSemantics.createToMany(copy, "fixedVersions", fv);
    }
    PrimitiveAssociationSemantics.set(copy, "fixedNoVersion", (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "fixedNoVersion", Boolean.class, null), Boolean.class);
    // The period links are shared rather than cloned. Source and copy both point at the same
    // DatePeriod entity, so a change to that period shows up in both filters.
    DirectedAssociationSemantics.setToOne(copy, "createdPeriod", AssociationSemantics.getToOne(thisEntity, "createdPeriod"));
    DirectedAssociationSemantics.setToOne(copy, "updatedPeriod", AssociationSemantics.getToOne(thisEntity, "updatedPeriod"));
    // updatedBys are replaced only when the source and copy sets differ
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "updatedBys"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(copy, "updatedBys")))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(copy, "updatedBys"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "updatedBys"))))))) {
      // Clearing before re-linking makes the copy end with exactly the source's updatedBys,
      // however many the copy held before.
      DirectedAssociationSemantics.clearToMany(copy, "updatedBys");
      for (Entity u : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "updatedBys"))) {
        DirectedAssociationSemantics.createToMany(copy, "updatedBys", u);
      }
    }
    // Copied outside the branch above, so this flag is carried over even when the updatedBys sets
    // already agreed.
    PrimitiveAssociationSemantics.set(copy, "updatedByMe", (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "updatedByMe", Boolean.class, null), Boolean.class);
    // As with the to-one periods, the copy links the same DatePeriod entities as the source.
    for (Entity up : new StaticTypedIterableDecorator("DatePeriod", AssociationSemantics.getToMany(thisEntity, "updatedPeriods"))) {
      DirectedAssociationSemantics.createToMany(copy, "updatedPeriods", up);
    }
    DirectedAssociationSemantics.setToOne(copy, "resolvedPeriod", AssociationSemantics.getToOne(thisEntity, "resolvedPeriod"));
    return copy;
  }

  /**
   * Returns "Filter is Empty" when isEmpty holds. Otherwise it returns one labelled section per
   * active criterion, in a fixed order, with each value followed by a space. Example: projects
   * named Core and Web plus assigneeMe gives "Project: Core Web Assignee: Me ". The project order
   * follows the link iteration. The period and no-version sections append their text without a
   * trailing space, so the next label follows directly.
   */
  @Override
  public String getPresentation(Entity thisEntity) {
    final StringBuilder res = new StringBuilder();
    // Checked first, so a filter with no criteria never reaches the section builders and yields
    // only the fixed text.
    if (((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).isEmpty(thisEntity)) {
      return "Filter is Empty";
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "projects"))))) {
      res.append("Project: ");
      for (Entity p : new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "projects"))) {
        // The last argument of get is the value used when the property has no stored value, so a
        // project without a name prints as "<undefined>".
        res.append((String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>")).append(" ");
      }
    }
    // The section opens when the list has users or either flag is set, which is the same grouping
    // used by isEmpty and getIssues. With no users and both flags true the section reads
    // "Assignee: Me Empty ".
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "assignees")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeMe", Boolean.class, null) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeIsEmpty", Boolean.class, null)) {
      res.append("Assignee: ");
      for (Entity a : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "assignees"))) {
        // User names come from UserImpl.getVisibleName on the instance registered for "User", not
        // from a stored property of this filter.
        res.append(((UserImpl) DnqUtils.getPersistentClassInstance(a, "User")).getVisibleName(a)).append(" ");
      }
      if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeMe", Boolean.class, null)) {
        res.append("Me ");
      }
      if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeIsEmpty", Boolean.class, null)) {
        res.append("Empty ");
      }
    }
    // Like the assignee section, but with only one flag. The current user shows up as "Me " and
    // not under a name.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "reporters")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "reporterMe", Boolean.class, null)) {
      res.append("Reporter: ");
      for (Entity a : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "reporters"))) {
        res.append(((UserImpl) DnqUtils.getPersistentClassInstance(a, "User")).getVisibleName(a)).append(" ");
      }
      if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "reporterMe", Boolean.class, null)) {
        res.append("Me ");
      }
    }
    // A chosen list and the noSubsystem flag can both appear. Subsystems A and B plus the flag
    // give "Subsystem: A B No ".
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(thisEntity, "subsystems")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "noSubsystem", Boolean.class, null)) {
      res.append("Subsystem: ");
      for (Entity s : new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(thisEntity, "subsystems"))) {
        res.append((String) PrimitiveAssociationSemantics.get(s, "name", String.class, "<no subsystem>")).append(" ");
      }
      if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "noSubsystem", Boolean.class, null)) {
        res.append("No ");
      }
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(thisEntity, "states"))))) {
      res.append("State: ");
      for (Entity s : new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(thisEntity, "states"))) {
        // States, types and updated periods pass null as the fallback. StringBuilder.append of a
        // null String writes the four characters "null".
        res.append((String) PrimitiveAssociationSemantics.get(s, "name", String.class, null)).append(" ");
      }
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(thisEntity, "types"))))) {
      res.append("Types: ");
      for (Entity t : new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(thisEntity, "types"))) {
        res.append((String) PrimitiveAssociationSemantics.get(t, "name", String.class, null)).append(" ");
      }
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(thisEntity, "priorities"))))) {
      res.append("Priority: ");
      for (Entity p : new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(thisEntity, "priorities"))) {
        // Priorities without a name print as "<no priority>", so an unnamed priority is still
        // visible in the text.
        res.append((String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<no priority>")).append(" ");
      }
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "affectsVersions"))))) {
      res.append("Affected versions: ");
      for (Entity v : new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "affectsVersions"))) {
        res.append((String) PrimitiveAssociationSemantics.get(v, "name", String.class, "<no version>")).append(" ");
      }
    }
    // This section is separate from the version-list section above, so both can appear. Version
    // 1.0 plus the flag gives "Affected versions: 1.0 Affected versions: no version".
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "affectsNoVersion", Boolean.class, null)) {
      res.append("Affected versions: no version");
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "fixedVersions"))))) {
      res.append("Fixed versions: ");
      for (Entity v : new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "fixedVersions"))) {
        res.append((String) PrimitiveAssociationSemantics.get(v, "name", String.class, "<no version>")).append(" ");
      }
    }
    // Like the affected case: the fixed-version list and the "no version" text are written
    // independently.
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "fixedNoVersion", Boolean.class, null)) {
      res.append("Fixed versions: no version");
    }
    // The to-one period is shown through DatePeriodImpl.getName. The link is read again for the
    // null check, for the registry lookup and as the argument.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "createdPeriod"), null))) {
      res.append("Created: ").append(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "createdPeriod"), "DatePeriod")).getName(AssociationSemantics.getToOne(thisEntity, "createdPeriod")));
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "updatedPeriod"), null))) {
      res.append("Updated: ").append(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "updatedPeriod"), "DatePeriod")).getName(AssociationSemantics.getToOne(thisEntity, "updatedPeriod")));
    }
    // Unlike the to-one periods, these are printed from each period's name property and not
    // through getName.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("DatePeriod", AssociationSemantics.getToMany(thisEntity, "updatedPeriods"))))) {
      res.append("Updated periods: ");
      for (Entity v : new StaticTypedIterableDecorator("DatePeriod", AssociationSemantics.getToMany(thisEntity, "updatedPeriods"))) {
        res.append((String) PrimitiveAssociationSemantics.get(v, "name", String.class, null)).append(" ");
      }
    }
    // Mirrors the reporter section: the listed updaters by visible name, then "Me " when
    // updatedByMe is set.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "updatedBys")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "updatedByMe", Boolean.class, null)) {
      res.append("Updated by: ");
      for (Entity a : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "updatedBys"))) {
        res.append(((UserImpl) DnqUtils.getPersistentClassInstance(a, "User")).getVisibleName(a)).append(" ");
      }
      if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "updatedByMe", Boolean.class, null)) {
        res.append("Me ");
      }
    }
    // Appended last, without a trailing space. This matches the order in which getIssues and
    // matchesIssue apply the resolved period.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "resolvedPeriod"), null))) {
      res.append("Resolved: ").append(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "resolvedPeriod"), "DatePeriod")).getName(AssociationSemantics.getToOne(thisEntity, "resolvedPeriod")));
    }
    return res.toString();
  }

  /**
   * Resets every criterion that isEmpty checks, so afterwards isEmpty returns true and
   * getPresentation returns "Filter is Empty". Flags are set to false and not left without a
   * value, so the (Boolean) unboxing reads elsewhere still find a stored value.
   */
  public void clear(Entity thisEntity) {
    DirectedAssociationSemantics.clearToMany(thisEntity, "projects");
    DirectedAssociationSemantics.clearToMany(thisEntity, "assignees");
    // These are the same seven flags that init sets. Each stays a stored false and is never
    // removed.
    PrimitiveAssociationSemantics.set(thisEntity, "assigneeMe", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisEntity, "assigneeIsEmpty", false, Boolean.class);
    DirectedAssociationSemantics.clearToMany(thisEntity, "reporters");
    PrimitiveAssociationSemantics.set(thisEntity, "reporterMe", false, Boolean.class);
    DirectedAssociationSemantics.clearToMany(thisEntity, "types");
    DirectedAssociationSemantics.clearToMany(thisEntity, "priorities");
    DirectedAssociationSemantics.clearToMany(thisEntity, "states");
    DirectedAssociationSemantics.clearToMany(thisEntity, "subsystems");
    PrimitiveAssociationSemantics.set(thisEntity, "noSubsystem", false, Boolean.class);
    DirectedAssociationSemantics.clearToMany(thisEntity, "affectsVersions");
    PrimitiveAssociationSemantics.set(thisEntity, "affectsNoVersion", false, Boolean.class);
    DirectedAssociationSemantics.clearToMany(thisEntity, "fixedVersions");
    PrimitiveAssociationSemantics.set(thisEntity, "fixedNoVersion", false, Boolean.class);
    // Setting a to-one period to null only unlinks it. This method does not delete the DatePeriod
    // entity itself.
    DirectedAssociationSemantics.setToOne(thisEntity, "createdPeriod", null);
    DirectedAssociationSemantics.setToOne(thisEntity, "updatedPeriod", null);
    DirectedAssociationSemantics.clearToMany(thisEntity, "updatedPeriods");
    DirectedAssociationSemantics.clearToMany(thisEntity, "updatedBys");
    PrimitiveAssociationSemantics.set(thisEntity, "updatedByMe", false, Boolean.class);
    DirectedAssociationSemantics.setToOne(thisEntity, "resolvedPeriod", null);
  }

  /**
   * Starts from all issues with a project and narrows the set once per active criterion through
   * intersect. Each criterion contributes a union of issue sets. Example: projects {A, B} and
   * state Open gives issuesWithProject ∩ (A.issues ∪ B.issues) ∩ (state = Open). The guards repeat
   * isEmpty's grouping, so each getFilteredBy method is called only when its criterion is set.
   */
  @Override
  public Iterable<Entity> getIssues(Entity thisEntity) {
    // The base set excludes issues without a project link. This agrees with the first check in
    // matchesIssue, so both methods reject the same project-less issues.
    Iterable<Entity> res = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.UnaryNot(new QueryTree.LinkEqual("project", null)));
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "projects"))))) {
      // Private helpers are instance methods, so they are reached through the registered instance
      // exactly as the public ones are.
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByProjects(thisEntity), thisEntity);
    }
    // One step covers the assignee list and both assignee flags, because getFilteredByAssignees
    // unites all three sources before the intersection.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "assignees")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeMe", Boolean.class, null) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeIsEmpty", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByAssignees(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "reporters")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "reporterMe", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByReporters(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(thisEntity, "subsystems")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "noSubsystem", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredBySubsystem(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(thisEntity, "states"))))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByStates(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(thisEntity, "types"))))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByTypes(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(thisEntity, "priorities"))))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByPriorities(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "affectsVersions"))))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByAffectedVersion(thisEntity), thisEntity);
    }
    // The no-version flag is its own intersection step, separate from the affectsVersions list.
    // When both are set, the two sets are intersected, not united. The subsystem and assignee
    // flags work differently: their sets are united inside one step.
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "affectsNoVersion", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByAffectedNoVersion(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "fixedVersions"))))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByFixVersion(thisEntity), thisEntity);
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "fixedNoVersion", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByFixNoVersion(thisEntity), thisEntity);
    }
    // To-one periods are tested for presence with EntityOperations.equals against null. That check
    // guarantees getFilteredByCreated receives a linked period.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "createdPeriod"), null))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByCreated(thisEntity), thisEntity);
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "updatedPeriod"), null))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByUpdated(thisEntity), thisEntity);
    }
    // Any number of updated periods are united inside getFilteredByUpdatedPeriods. The result is
    // then intersected once, like any other criterion.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("DatePeriod", AssociationSemantics.getToMany(thisEntity, "updatedPeriods"))))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByUpdatedPeriods(thisEntity), thisEntity);
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "updatedBys")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "updatedByMe", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByUpdatedBy(thisEntity), thisEntity);
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "resolvedPeriod"), null))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).getFilteredByResolved(thisEntity), thisEntity);
    }
    if (res == null) {
      res = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
    }
    return res;
  }

  /**
   * The in-memory counterpart of getIssues. It returns false at the first criterion the issue
   * fails and true only if it passes all of them. Each matches helper returns true when its
   * criterion is unset, so only the criteria that are set can reject an issue.
   */
  @Override
  public boolean matchesIssue(Entity issue, Entity thisEntity) {
    // An issue without a project is rejected before any criterion is looked at, mirroring the base
    // query of getIssues.
    if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), null)) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesProject(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesAssignee(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesReporter(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesSubsystem(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesState(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesType(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesPriority(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesAffectedVersion(issue, thisEntity))) {
      return false;
    }
    // The helper name is spelled "maches" here and at its declaration, so the two spellings must
    // stay the same.
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).machesAffectedNoVersion(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesFixVersion(issue, thisEntity))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesFixNoVersion(issue, thisEntity))) {
      return false;
    }
    // Checked only when a created period is linked. The issue's "created" value is read as a Long
    // and passed to DatePeriodImpl.matches together with the period entity.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "createdPeriod"), null)) && !(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "createdPeriod"), "DatePeriod")).matches(((Long) PrimitiveAssociationSemantics.get(issue, "created", null)), AssociationSemantics.getToOne(thisEntity, "createdPeriod")))) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "updatedPeriod"), null)) && !(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "updatedPeriod"), "DatePeriod")).matches(((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)), AssociationSemantics.getToOne(thisEntity, "updatedPeriod")))) {
      return false;
    }
    // Unlike the guarded to-one periods, this check runs even when the filter lists no updated
    // periods. It passes the whole list and the issue's "updated" value to
    // DatePeriodImpl.matchesPeriods.
    if (!(DatePeriodImpl.matchesPeriods(new StaticTypedIterableDecorator("DatePeriod", AssociationSemantics.getToMany(thisEntity, "updatedPeriods")), ((Long) PrimitiveAssociationSemantics.get(issue, "updated", null))))) {
      return false;
    }
    if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueSimpleFilterExpr")).matchesUpdatedBy(issue, thisEntity))) {
      return false;
    }
    // The resolved period is tested against the issue's "resolved" value, using the same guarded
    // form as the created and updated periods.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "resolvedPeriod"), null)) && !(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "resolvedPeriod"), "DatePeriod")).matches(((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)), AssociationSemantics.getToOne(thisEntity, "resolvedPeriod")))) {
      return false;
    }
    return true;
  }

  /**
   * Returns false as soon as any criterion is set and true only when none is. A list and its flags
   * count as one criterion. Example: no lists, but noSubsystem is true, so the method returns
   * false at the subsystem check, after the project, assignee and reporter checks have passed.
   */
  public boolean isEmpty(Entity thisEntity) {
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "projects"))))) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "assignees")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeMe", Boolean.class, null) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "assigneeIsEmpty", Boolean.class, null)) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "reporters")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "reporterMe", Boolean.class, null)) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(thisEntity, "subsystems")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "noSubsystem", Boolean.class, null)) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(thisEntity, "states"))))) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(thisEntity, "types"))))) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(thisEntity, "priorities"))))) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "affectsVersions"))))) {
      return false;
    }
    // The no-version flags count on their own. A filter whose only setting is affectsNoVersion is
    // not empty.
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "affectsNoVersion", Boolean.class, null)) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(thisEntity, "fixedVersions"))))) {
      return false;
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "fixedNoVersion", Boolean.class, null)) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "createdPeriod"), null))) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "updatedPeriod"), null))) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("DatePeriod", AssociationSemantics.getToMany(thisEntity, "updatedPeriods"))))) {
      return false;
    }
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(thisEntity, "updatedBys")))) || (Boolean) PrimitiveAssociationSemantics.get(thisEntity, "updatedByMe", Boolean.class, null)) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "resolvedPeriod"), null))) {
      return false;
    }
    return true;
  }

  /**
   * Returns the chosen projects as a typed iterable when there are any. Otherwise it returns null,
   * not an empty sequence.
   */
  @Override
  public Iterable<Entity> fetchProjects(Entity thisEntity) {
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "projects"))))) {
      return new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "projects"));
    }
    return null;
  }

  /**
   * Null stands for "no restriction yet". If either argument is null the other is returned
   * unchanged, and only two real sets reach QueryOperations.intersect. If both are null the result
   * is null.
   */
  private Iterable<Entity> intersect(Iterable<Entity> seq1, Iterable<Entity> seq2, Entity filter) {
    if (seq1 == null) {
      return seq2;
    }
    if (seq2 == null) {
      return seq1;
    }
    return QueryOperations.intersect(seq1, seq2);
  }

  /**
   * Lets each getFilteredBy loop start from null. Users U1 and U2 give union(null, Q1) = Q1, then
   * union(Q1, Q2). A loop that never runs leaves the result null.
   */
  private Iterable<Entity> union(Iterable<Entity> seq1, Iterable<Entity> seq2, Entity filter) {
    if (seq1 == null) {
      return seq2;
    }
    if (seq2 == null) {
      return seq1;
    }
    return QueryOperations.union(seq1, seq2);
  }

  /**
   * Passes when no project is chosen, or when the issue's single project link is one of the chosen
   * projects.
   */
  private boolean matchesProject(Entity issue, Entity filter) {
    return QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(filter, "projects"))) || QueryOperations.contains(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(filter, "projects")), AssociationSemantics.getToOne(issue, "project"));
  }

  /**
   * Collects issues through each project's "issues" link rather than through a query on the
   * issue's project link. With no projects the result is null; getIssues avoids that case with its
   * guard.
   */
  private Iterable<Entity> getFilteredByProjects(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity p : new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(filter, "projects"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues")), filter);
    }
    return res;
  }

  private Iterable<Entity> getFilteredByReporters(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity u : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "reporters"))) {
      // Builds one LinkEqual query per chosen reporter, so three reporters yield a union of three
      // queries.
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("reporter", u)), filter);
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(filter, "reporterMe", Boolean.class, null)) {
      // The current user is looked up when the query is built. The same stored filter therefore
      // selects different issues for different users.
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("reporter", CurrentUserResidence.getResident())), filter);
    }
    return res;
  }

  private Iterable<Entity> getFilteredByUpdatedBy(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity u : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "updatedBys"))) {
      // Same construction as the reporters, but matched against each issue's "updatedBy" link.
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("updatedBy", u)), filter);
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(filter, "updatedByMe", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("updatedBy", CurrentUserResidence.getResident())), filter);
    }
    return res;
  }

  /**
   * Returns true when no reporter and no reporterMe is chosen. Otherwise it is true when the
   * issue's reporter is in the list, or when reporterMe is set and the reporter is the current
   * user. Example: an empty list, reporterMe true and a reporter who is someone else gives false.
   */
  private boolean matchesReporter(Entity issue, Entity filter) {
    boolean res = false;
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "reporters"))) && !((Boolean) PrimitiveAssociationSemantics.get(filter, "reporterMe", Boolean.class, null))) {
      res = true;
    } else {
      res = res || QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "reporters")), AssociationSemantics.getToOne(issue, "reporter"));
      // && binds tighter than ||, so this line reads res || (reporterMe && reporter equals current
      // user).
      res = res || (Boolean) PrimitiveAssociationSemantics.get(filter, "reporterMe", Boolean.class, null) && EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), CurrentUserResidence.getResident());
    }
    return res;
  }

  /**
   * Same logic as matchesReporter, applied to the issue's "updatedBy" link and the updatedBys
   * list.
   */
  private boolean matchesUpdatedBy(Entity issue, Entity filter) {
    boolean res = false;
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "updatedBys"))) && !((Boolean) PrimitiveAssociationSemantics.get(filter, "updatedByMe", Boolean.class, null))) {
      res = true;
    } else {
      res = res || QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "updatedBys")), AssociationSemantics.getToOne(issue, "updatedBy"));
      res = res || (Boolean) PrimitiveAssociationSemantics.get(filter, "updatedByMe", Boolean.class, null) && EntityOperations.equals(AssociationSemantics.getToOne(issue, "updatedBy"), CurrentUserResidence.getResident());
    }
    return res;
  }

  /**
   * Unites up to three sources: issues of each listed user, issues of the current user when
   * assigneeMe is set, and unassigned issues (LinkEqual with null) when assigneeIsEmpty is set.
   */
  private Iterable<Entity> getFilteredByAssignees(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity u : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "assignees"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", u)), filter);
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(filter, "assigneeMe", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", CurrentUserResidence.getResident())), filter);
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(filter, "assigneeIsEmpty", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", null)), filter);
    }
    return res;
  }

  /**
   * Passes when nothing is chosen. Otherwise any one of the three tests is enough. Example: list
   * {U1} with assigneeIsEmpty set; an unassigned issue passes through the third test whatever the
   * list holds.
   */
  private boolean matchesAssignee(Entity issue, Entity filter) {
    boolean res = false;
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "assignees"))) && !((Boolean) PrimitiveAssociationSemantics.get(filter, "assigneeMe", Boolean.class, null)) && !((Boolean) PrimitiveAssociationSemantics.get(filter, "assigneeIsEmpty", Boolean.class, null))) {
      res = true;
    } else {
      res = res || QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(filter, "assignees")), AssociationSemantics.getToOne(issue, "assignee"));
      res = res || (Boolean) PrimitiveAssociationSemantics.get(filter, "assigneeMe", Boolean.class, null) && EntityOperations.equals(AssociationSemantics.getToOne(issue, "assignee"), CurrentUserResidence.getResident());
      res = res || (Boolean) PrimitiveAssociationSemantics.get(filter, "assigneeIsEmpty", Boolean.class, null) && EntityOperations.equals(AssociationSemantics.getToOne(issue, "assignee"), null);
    }
    return res;
  }

  /**
   * One LinkEqual query per chosen state, united. The result is null when no state is chosen.
   */
  private Iterable<Entity> getFilteredByStates(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity s : new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(filter, "states"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("state", s)), filter);
    }
    return res;
  }

  /**
   * Passes when no state is chosen, or when the issue's single state link is one of the chosen
   * states.
   */
  private boolean matchesState(Entity issue, Entity filter) {
    return QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(filter, "states"))) || QueryOperations.contains(new StaticTypedIterableDecorator("IssueState", AssociationSemantics.getToMany(filter, "states")), AssociationSemantics.getToOne(issue, "state"));
  }

  /**
   * The noSubsystem flag adds issues whose subsystem link is null to the union of the chosen
   * subsystems' issues.
   */
  private Iterable<Entity> getFilteredBySubsystem(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity s : new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(filter, "subsystems"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("subsystem", s)), filter);
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(filter, "noSubsystem", Boolean.class, null)) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("subsystem", null)), filter);
    }
    return res;
  }

  /**
   * ne is true when the list has entries and no is the flag. Example: an empty list with
   * noSubsystem true, and an issue in subsystem X: the first and second clauses are false, and the
   * third is false because the link is not null, so the result is false.
   */
  private boolean matchesSubsystem(Entity issue, Entity filter) {
    boolean ne = !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(filter, "subsystems"))));
    boolean no = (Boolean) PrimitiveAssociationSemantics.get(filter, "noSubsystem", Boolean.class, null);
    return (!(ne) && !(no)) || (ne && QueryOperations.contains(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(filter, "subsystems")), AssociationSemantics.getToOne(issue, "subsystem"))) || (no && EntityOperations.equals(AssociationSemantics.getToOne(issue, "subsystem"), null));
  }

  /**
   * One LinkEqual query per chosen priority, united.
   */
  private Iterable<Entity> getFilteredByPriorities(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity p : new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(filter, "priorities"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("priority", p)), filter);
    }
    return res;
  }

  /**
   * Passes when no priority is chosen, or when the issue's priority link is one of the chosen
   * priorities.
   */
  private boolean matchesPriority(Entity issue, Entity filter) {
    return QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(filter, "priorities"))) || QueryOperations.contains(new StaticTypedIterableDecorator("IssuePriority", AssociationSemantics.getToMany(filter, "priorities")), AssociationSemantics.getToOne(issue, "priority"));
  }

  /**
   * One LinkEqual query per chosen type, united.
   */
  private Iterable<Entity> getFilteredByTypes(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity t : new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(filter, "types"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("type", t)), filter);
    }
    return res;
  }

  /**
   * Passes when no type is chosen, or when the issue's type link is one of the chosen types.
   */
  private boolean matchesType(Entity issue, Entity filter) {
    return QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(filter, "types"))) || QueryOperations.contains(new StaticTypedIterableDecorator("IssueType", AssociationSemantics.getToMany(filter, "types")), AssociationSemantics.getToOne(issue, "type"));
  }

  /**
   * Reaches issues from each chosen version through its "affectsIssues" link instead of querying
   * the issue side.
   */
  private Iterable<Entity> getFilteredByAffectedVersion(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity v : new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(filter, "affectsVersions"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(v, "affectsIssues")), filter);
    }
    return res;
  }

  // all issues minus those affected by any version
  private Iterable<Entity> getFilteredByAffectedNoVersion(Entity filter) {
    Iterable<Entity> res = null;
    // Iterates over every Version in the store, so one union step is added per version whatever
    // the filter holds.
    for (Entity v : new TreeKeepingEntityIterable(null, "Version", new QueryTree.GetAll())) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(v, "affectsIssues")), filter);
    }
    // Removes every issue reached through any version's "affectsIssues" link from the set of all
    // issues.
    return QueryOperations.exclude(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), res);
  }

  /**
   * Passes when no version is chosen, or when the chosen versions and the issue's own
   * "affectsVersions" share at least one entity. Example: chosen {1.0, 2.0} and an issue affecting
   * {2.0} gives a non-empty intersection, so the issue passes.
   */
  private boolean matchesAffectedVersion(Entity issue, Entity filter) {
    return QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(filter, "affectsVersions"))) || !(QueryOperations.isEmpty(QueryOperations.intersect(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(filter, "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "affectsVersions")))));
  }

  /**
   * Passes when the flag is off, or when the issue's "affectsVersions" link has no entries.
   */
  private boolean machesAffectedNoVersion(Entity issue, Entity filter) {
    return !((Boolean) PrimitiveAssociationSemantics.get(filter, "affectsNoVersion", Boolean.class, null)) || Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "affectsVersions"))).isEmpty();
  }

  /**
   * The chosen list is named "fixedVersions" on the filter, while issues are reached through each
   * version's "fixIssues" link.
   */
  private Iterable<Entity> getFilteredByFixVersion(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity v : new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(filter, "fixedVersions"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(v, "fixIssues")), filter);
    }
    return res;
  }

  // all issues minus those fixed in any version
  private Iterable<Entity> getFilteredByFixNoVersion(Entity filter) {
    Iterable<Entity> res = null;
    // As in the affected case, this walks all versions in the store and unites their "fixIssues"
    // links.
    for (Entity v : new TreeKeepingEntityIterable(null, "Version", new QueryTree.GetAll())) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(v, "fixIssues")), filter);
    }
    return QueryOperations.exclude(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), res);
  }

  /**
   * Compares with the issue-side link "fixVersions", not with the filter's "fixedVersions". Passes
   * on any shared version.
   */
  private boolean matchesFixVersion(Entity issue, Entity filter) {
    return QueryOperations.isEmpty(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(filter, "fixedVersions"))) || !(QueryOperations.isEmpty(QueryOperations.intersect(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(filter, "fixedVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "fixVersions")))));
  }

  private boolean matchesFixNoVersion(Entity issue, Entity filter) {
    // Passes when fixedNoVersion is off, or when the issue has no "fixVersions" entries.
    return !((Boolean) PrimitiveAssociationSemantics.get(filter, "fixedNoVersion", Boolean.class, null)) || Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(issue, "fixVersions"))).isEmpty();
  }

  /**
   * Hands all issues and the linked created period to DatePeriodImpl.filterByCreated. getIssues
   * calls this only when that link is not null.
   */
  private Iterable<Entity> getFilteredByCreated(Entity filter) {
    return ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(filter, "createdPeriod"), "DatePeriod")).filterByCreated(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), AssociationSemantics.getToOne(filter, "createdPeriod"));
  }

  /**
   * Same as the created case, but with updatedPeriod and filterByUpdated.
   */
  private Iterable<Entity> getFilteredByUpdated(Entity filter) {
    return ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(filter, "updatedPeriod"), "DatePeriod")).filterByUpdated(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), AssociationSemantics.getToOne(filter, "updatedPeriod"));
  }

  /**
   * An issue is included when filterByUpdated keeps it for at least one listed period. Two periods
   * give union(filterByUpdated(all, P1), filterByUpdated(all, P2)).
   */
  private Iterable<Entity> getFilteredByUpdatedPeriods(Entity filter) {
    Iterable<Entity> res = null;
    for (Entity p : new StaticTypedIterableDecorator("DatePeriod", AssociationSemantics.getToMany(filter, "updatedPeriods"))) {
      res = ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(filter, "IssueSimpleFilterExpr")).union(res, ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(p, "DatePeriod")).filterByUpdated(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), p), filter);
    }
    return res;
  }

  /**
   * Same as the created case, but with resolvedPeriod and filterByResolved.
   */
  private Iterable<Entity> getFilteredByResolved(Entity filter) {
    return ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(filter, "resolvedPeriod"), "DatePeriod")).filterByResolved(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), AssociationSemantics.getToOne(filter, "resolvedPeriod"));
  }

  /**
   * Gives every flag a stored value. The flag reads in this class
   * unbox through a (Boolean) cast.
   */
  private void init(Entity thisEntity) {
    PrimitiveAssociationSemantics.set(thisEntity, "assigneeMe", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisEntity, "reporterMe", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisEntity, "assigneeIsEmpty", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisEntity, "noSubsystem", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisEntity, "affectsNoVersion", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisEntity, "fixedNoVersion", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisEntity, "updatedByMe", false, Boolean.class);
  }

  /**
   * Reuses _entity when one is given, otherwise creates a new IssueSimpleFilterExpr in the current
   * transient session. It then runs the base-type constructor and init, and only then attaches the
   * filter, so the flags have values before the filter becomes part of view or parent.
   */
  public static Entity constructor(Entity view, Entity parent, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueSimpleFilterExpr");
    } else {
      entity = _entity;
    }
    // Base-type setup runs before this type's flag defaults.
    IssueFilterExprImpl.constructor(entity);
    ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(entity, "IssueSimpleFilterExpr")).init(entity);
    // With no parent, the filter becomes the view's "rootExpr" through a one-to-one aggregation
    // whose reverse end is named "view". Otherwise the parent binary operation takes it as an
    // argument through addArgument.
    if (EntityOperations.equals(parent, null)) {
      AggregationAssociationSemantics.setOneToOne(view, "rootExpr", "view", entity);
    } else {
      ((IssueFilterBinaryOpImpl) DnqUtils.getPersistentClassInstance(parent, "IssueFilterBinaryOp")).addArgument(entity, parent);
    }
    return entity;
  }

  /**
   * Same creation and initialisation as the three-argument form, but the entity is not linked to
   * any view or parent.
   */
  public static Entity constructor(Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueSimpleFilterExpr");
    } else {
      entity = _entity;
    }
    IssueFilterExprImpl.constructor(entity);
    ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(entity, "IssueSimpleFilterExpr")).init(entity);
    return entity;
  }
}
