/*
 * Implements the behaviour of saved issue views, which are entities kept in a tree: a view either
 * hangs under another view through the parent/children link or, with no parent, under the single
 * IssueViewRoot through rootViews. Nearly every method receives the entity as thisEntity and
 * re-dispatches through DnqUtils.getPersistentClassInstance, so the handler registered for the
 * entity's type can override any step. Issue lists start from getIssuesInternal, which subtypes
 * must supply, and are narrowed by the user's permissions, an optional simple filter, a text
 * search and the profile's hideResolved flag. Access checks combine ownership, the editable and
 * shared flags, the parent's rights, the user's permissions and the projects and roles a view is
 * shared for. Child lists are permission-filtered and sorted with non-editable views before
 * editable ones.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-view state: each view's data lives on the Entity passed in, so one registered
 * instance serves every IssueView entity.
 */
public class IssueViewImpl extends BasePersistentClassImpl {
  /**
   * The same list object is returned by sortViews for every empty input.
   */
  protected static final List<Entity> EMPTY_LIST = ListSequence.fromList(new ArrayList<Entity>());

  /**
   * Registers this handler under "IssueView"; the many getPersistentClassInstance(...,
   * "IssueView") lookups in this class resolve to whatever instance is registered here.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueView", this);
  }

  @Override
  public void destructor(Entity thisEntity) {
    // Before the entity itself is removed, every IssueFilterViewRefExpr that points at this view
    // has its viewRef cleared, so no filter expression keeps a link to a deleted view.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueFilterViewRefExpr", new QueryTree.LinkEqual("viewRef", thisEntity))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "viewRef", null);
      }
    });

    // Each user filter bound to this view is detached from its owning profile and unbound from the
    // view before super.destructor runs.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueViewUserFilter", new QueryTree.LinkEqual("view", thisEntity))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // A null parent takes the filter out of its profile's userFilters aggregation.
        AggregationAssociationSemantics.setManyToOne(null, "userFilters", "profile", it);
        DirectedAssociationSemantics.setToOne(it, "view", null);
      }
    });

    super.destructor(thisEntity);
  }

  /**
   * A null parent means a top-level view: it is aggregated under the IssueViewRoot's rootViews,
   * and its own parent link stays unset, which is where getPath stops walking.
   */
  public void setParent(Entity parent, Entity thisEntity) {
    if (EntityOperations.equals(parent, null)) {
      AggregationAssociationSemantics.setManyToOne(IssueViewRootImpl.getRoot(), "rootViews", "root", thisEntity);
    } else {
      AggregationAssociationSemantics.setManyToOne(parent, "children", "parent", thisEntity);
    }
  }

  /**
   * Builds text such as IssueView "Bugs" created by you when owner is the view's owner, otherwise
   * ending with the owner's fullName; a missing name shows as "<no folder>".
   */
  public String getNotificationTitle(Entity owner, Entity thisEntity) {
    return (("IssueView \"" + (String) PrimitiveAssociationSemantics.get(thisEntity, "name", String.class, "<no folder>")) + "\" created by ") + (EntityOperations.equals(owner, AssociationSemantics.getToOne(thisEntity, "owner")) ? "you" : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(thisEntity, "owner"), "fullName", String.class, null));
  }

  public Iterable<Entity> getChildrenViews(Entity thisEntity) {
    // Children are fetched and sorted through the registered handler, so a subtype can change
    // either the permission filtering or the order.
    return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).sortViews(((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getChildrenViewsInternal(thisEntity), thisEntity);
  }

  protected Iterable<Entity> getChildrenViewsInternal(Entity thisEntity) {
    // A view created in the current transaction returns all its children unfiltered; a stored view
    // keeps only children that applyPermissions lets the current user read.
    if (((TransientEntity) thisEntity).isNew()) {
      return new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(thisEntity, "children"));
    } else {
      return applyPermissions(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(thisEntity, "children")));
    }
  }

  public Iterable<Entity> getChildrenViewWithTagViews(Entity thisEntity) {
    // Keeps only children that are tag views or have a tag view somewhere below them, then sorts
    // them like getChildrenViews.
    return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).sortViews(filterViewsWithDescendantsTagView(((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getChildrenViewsInternal(thisEntity)), thisEntity);
  }

  /**
   * Placeholder that subtypes override: a null entity gets a NullPointerException with a support
   * hint, any other entity an UnsupportedOperationException.
   */
  public String getTypeName(Entity thisEntity) {
    if (EntityOperations.equals(thisEntity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Source of a view's issues before any permission or user filtering; the same placeholder
   * pattern as getTypeName.
   */
  protected Iterable<Entity> getIssuesInternal(Entity thisEntity) {
    if (EntityOperations.equals(thisEntity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getIssues(Entity thisEntity) {
    // Uses the user resident in the current context as the owner whose permissions filter the
    // issues.
    return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getIssues(CurrentUserResidence.getResident(), thisEntity);
  }

  public Iterable<Entity> getIssues(Entity owner, Entity thisEntity) {
    // The raw issue set from getIssuesInternal is cut down by the owner's own applyPermissions.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).applyPermissions(((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getIssuesInternal(thisEntity), owner);
  }

  /**
   * Same placeholder pattern; subtypes decide membership without any access check.
   */
  protected boolean containsIssueInternal(Entity issue, Entity thisEntity) {
    if (EntityOperations.equals(thisEntity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean containsIssue(Entity issue, Entity thisEntity) {
    // Checks membership on behalf of the user resident in the current context.
    return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).containsIssue(issue, CurrentUserResidence.getResident(), thisEntity);
  }

  public boolean containsIssue(Entity issue, Entity owner, Entity thisEntity) {
    // The READ check runs first and && short-circuits, so containsIssueInternal is only asked
    // about issues the owner may read.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ, owner, issue) && ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).containsIssueInternal(issue, thisEntity);
  }

  /**
   * Builds the visible issues as a union over the current user's readable projects of the view's
   * issues inside each project: with projects P1 and P2 the result is (issues ∩ P1.issues) ∪
   * (issues ∩ P2.issues).
   */
  private Iterable<Entity> _getIssues(Entity thisEntity) {
    Iterable<Entity> issues = ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getIssuesInternal(thisEntity);
    Iterable<Entity> visibleIssues = null;
    for (Entity p : Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident()))) {
      // The first project seeds the accumulator with a plain intersection; each later project's
      // intersection is unioned onto it.
      visibleIssues = (visibleIssues == null ? QueryOperations.intersect(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues"))) : QueryOperations.union(visibleIssues, QueryOperations.intersect(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues")))));
    }

    // No project with READ_ISSUE permission leaves the accumulator null, and a fresh empty list is
    // returned instead.
    return (visibleIssues == null ? ListSequence.fromList(new ArrayList<Entity>()) : visibleIssues);
  }

  /**
   * Placeholder with the same null and unsupported behaviour as the other abstract-style methods.
   */
  public Entity copyAndAddSimpleFilter(Entity filter, Entity owner, Entity thisEntity) {
    if (EntityOperations.equals(thisEntity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getIssues(String quickFilter, Entity userIssueFilter, Entity thisEntity) {
    // Starts from the permission-filtered issues of the current user and then narrows step by
    // step; each step only intersects or filters, so the result never grows.
    Iterable<Entity> res = ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getIssues(thisEntity);
    // A null userIssueFilter skips the simple-filter step entirely.
    if (!(EntityOperations.equals(userIssueFilter, null))) {
      res = QueryOperations.intersect(res, ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(userIssueFilter, "IssueSimpleFilterExpr")).getIssues(userIssueFilter));
    }
    // Null or empty quickFilter skips the full-text search; otherwise only issues the text index
    // returns for it are kept.
    if (StringUtils.isNotEmpty(quickFilter)) {
      Iterable<Entity> issues = TextIndexOperations.search("Issue", quickFilter);
      res = QueryOperations.intersect(res, issues);
    }
    // The resolved-issue filter reads the current user's profile flag and is applied in memory
    // with where, after the query-level intersections.
    if ((Boolean) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "hideResolved", Boolean.class, null)) {
      res = Sequence.fromIterable(res).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isResolved(it));
        }
      });
    }
    return res;
  }

  public int getIssuesCount(Entity thisEntity) {
    // Counts the permission-filtered issues only; quick filters and hideResolved do not apply
    // here.
    return QueryOperations.count(((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getIssues(thisEntity));
  }

  public Iterable<Entity> getPossibleParents(Entity thisEntity) {
    // Offers every view under the root except this view and all of its descendants, so picking any
    // offered parent cannot place the view beneath itself.
    return QueryOperations.exclude(QueryOperations.exclude(((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(IssueViewRootImpl.getRoot(), "IssueViewRoot")).getAllViewsUnsorted(IssueViewRootImpl.getRoot()), ListSequence.fromListAndArray(new ArrayList<Entity>(), thisEntity)), ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getDescendants(thisEntity));
  }

  public String getViewPath(Entity thisEntity) {
    // The default delimiter is the HTML entity for », so this path is meant for HTML output. For
    // example, "Root &raquo; A &raquo; B".
    return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getViewPath(" &raquo; ", thisEntity);
  }

  public String getViewPath(String delim, Entity thisEntity) {
    StringBuilder sb = new StringBuilder();
    // The stack holds this view at the bottom and the top-level view on top, so popping yields
    // names from the top of the tree down.
    Stack<Entity> path = ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getPath(thisEntity);
    boolean first = true;
    // The first flag puts the delimiter only between names: for C under B under A with " / " the
    // result is "A / B / C".
    while (!path.isEmpty()) {
      if (!first) {
        sb.append(delim);
      } else {
        first = false;
      }
      sb.append((String) PrimitiveAssociationSemantics.get(path.pop(), "name", String.class, "<no folder>"));
    }
    return sb.toString();
  }

  public Iterable<Entity> getPossibleSharedRoles(Entity thisEntity) {
    // Every Role entity is offered, with no filtering by user.
    return new TreeKeepingEntityIterable(null, "Role", new QueryTree.GetAll());
  }

  public Iterable<Entity> getPossibleSharedProjects(Entity thisEntity) {
    // Only projects where the current user holds READ_ISSUE can be chosen for sharing.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident());
  }

  /**
   * Direct children are taken from getChildrenViewsInternal, so for a stored view they are
   * permission-filtered, while the recursion below walks the unfiltered children link.
   */
  protected Iterable<Entity> getDescendants(Entity thisEntity) {
    final List<Entity> res = ListSequence.fromList(new ArrayList<Entity>());
    ListSequence.fromList(res).addSequence(Sequence.fromIterable(((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getChildrenViewsInternal(thisEntity)));
    // Recursion goes as deep as the tree; each child's descendants are appended after all direct
    // children.
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(thisEntity, "children"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ListSequence.fromList(res).addSequence(Sequence.fromIterable(((IssueViewImpl) DnqUtils.getPersistentClassInstance(it, "IssueView")).getDescendants(it)));
      }
    });
    return res;
  }

  public boolean isOwner(Entity thisEntity) {
    // Ownership is judged against the user resident in the current context, not a passed-in owner.
    return EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "owner"), CurrentUserResidence.getResident());
  }

  /**
   * Rules in order: the owner may do anything except SHARE, which needs the WatchFolder
   * permission. A non-editable view permits only READ, plus DELETE when it is a project's default
   * view and the user may delete that project. An editable view with a parent may be deleted
   * whenever its parent may. Whatever is left needs the user's Issue permission for the operation
   * and, beyond that, is granted only through sharing.
   */
  public boolean isAccessible(Entity operation, Entity thisEntity) {
    if (((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).isOwner(thisEntity)) {
      if (EntityOperations.equals(operation, OperationImpl.SHARE)) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("WatchFolder", operation, CurrentUserResidence.getResident());
      }
      return true;
    }
    if (!((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "editable", Boolean.class, null))) {
      // A non-editable view that is no project's default view falls through to the general checks
      // even for DELETE.
      if (EntityOperations.equals(operation, OperationImpl.DELETE)) {
        Entity p = ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).getDefaultProjectView(thisEntity);
        if (!EntityOperations.equals(p, null)) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.DELETE_PROJECT, p, CurrentUserResidence.getResident());
        }
      } else if (!(EntityOperations.equals(operation, OperationImpl.READ))) {
        return false;
      }
    } else if (EntityOperations.equals(operation, OperationImpl.DELETE) && !(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "parent"), null))) {
      // Recurses up the parent chain, so deleting is allowed if any editable ancestor up to the
      // first non-editable or owned one grants it.
      if (((IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "parent"), "IssueView")).isAccessible(OperationImpl.DELETE, AssociationSemantics.getToOne(thisEntity, "parent"))) {
        return true;
      }
    }
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("Issue", operation, CurrentUserResidence.getResident()))) {
      return false;
    }
    // Non-owned, non-shared views end with false even when the user holds the Issue permission.
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "shared", Boolean.class, null)) {
      return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).isSharedViewAccessible(operation, thisEntity);
    }
    return false;
  }

  protected Entity getDefaultProjectView(Entity thisEntity) {
    // The first project whose defaultView is this view; isAccessible treats a null result as the
    // view not being any project's default.
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Project", new QueryTree.LinkEqual("defaultView", thisEntity)));
  }

  protected boolean isSharedViewAccessible(Entity operation, Entity thisEntity) {
    // Evaluates sharing for the user resident in the current context.
    return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).isSharedViewAccessible(operation, CurrentUserResidence.getResident(), thisEntity);
  }

  boolean isSharedViewAccessible(Entity operation, Entity owner, Entity thisEntity) {
    // Sharing can grant only READ; every other operation returns false here. An empty
    // sharedForProjects list means no project restriction and an empty sharedForRoles list no role
    // restriction; both conditions must hold. For example, shared for project P and no roles, the
    // owner needs the Issue READ permission in P.
    if (EntityOperations.equals(operation, OperationImpl.READ)) {
      boolean hasProject = true;
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "sharedForProjects"))))) {
        hasProject = ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).hasPermission("Issue", operation, new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(thisEntity, "sharedForProjects")), owner);
      }
      boolean hasRole = true;
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Role", AssociationSemantics.getToMany(thisEntity, "sharedForRoles"))))) {
        hasRole = ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).hasRole(new StaticTypedIterableDecorator("Role", AssociationSemantics.getToMany(thisEntity, "sharedForRoles")), owner);
      }
      return hasProject && hasRole;
    }
    return false;
  }

  public Iterable<IssueViewGroupingColumn> getGroupingColumns(Entity thisEntity) {
    // Returns a fresh list of the thirteen grouping columns in fixed order on every call.
    return ListSequence.fromListAndArray(new ArrayList<IssueViewGroupingColumn>(), IssueViewGroupingColumn.ASSIGNEE, IssueViewGroupingColumn.REPORTER, IssueViewGroupingColumn.PROJECT, IssueViewGroupingColumn.SUBSYSTEM, IssueViewGroupingColumn.TYPE, IssueViewGroupingColumn.PRIORITY, IssueViewGroupingColumn.STATE, IssueViewGroupingColumn.RESOLVED_STATE, IssueViewGroupingColumn.CREATED, IssueViewGroupingColumn.UPDATED, IssueViewGroupingColumn.RESOLVED, IssueViewGroupingColumn.AFFECTS_VERSION, IssueViewGroupingColumn.FIXED_VERSION);
  }

  /**
   * Pushes the view, then follows parent links until one is null; the assignment inside the
   * condition moves view up before the null test.
   */
  public Stack<Entity> getPath(Entity thisEntity) {
    Stack<Entity> path = new Stack<Entity>();
    Entity view = thisEntity;
    while (true) {
      path.push(view);
      if (EntityOperations.equals(view = AssociationSemantics.getToOne(view, "parent"), null)) {
        break;
      }
    }
    return path;
  }

  protected Iterable<Entity> sortViews(Iterable<Entity> views, Entity thisEntity) {
    // Instance hook for subtypes; the default ignores thisEntity and uses the static name and
    // editable ordering.
    return sortViews(views);
  }

  public Iterable<Entity> fetchProjectIncludingParent(Entity thisEntity) {
    // Takes the view's own projects first; only when that is null does it ask the parent,
    // recursively, so C under B under A yields A's projects if only A returns some, and null if
    // none does.
    Iterable<Entity> projects = ((IssueViewImpl) DnqUtils.getPersistentClassInstance(thisEntity, "IssueView")).fetchProject(thisEntity);
    if (projects == null && !(EntityOperations.equals(AssociationSemantics.getToOne(thisEntity, "parent"), null))) {
      projects = ((IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "parent"), "IssueView")).fetchProjectIncludingParent(AssociationSemantics.getToOne(thisEntity, "parent"));
    }
    return projects;
  }

  public Iterable<Entity> fetchProject(Entity thisEntity) {
    // null, not an empty sequence, is the no-project signal that fetchProjectIncludingParent tests
    // for.
    return null;
  }

  public Entity getProjectContext(Entity thisEntity) {
    // Editable views inherit the context of their parent; non-editable and parentless views get
    // null unless a subtype overrides.
    if ((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "editable", Boolean.class, null)) {
      Entity parent = AssociationSemantics.getToOne(thisEntity, "parent");
      if (!(EntityOperations.equals(parent, null))) {
        return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(parent, "IssueView")).getProjectContext(parent);
      }
    }
    return null;
  }

  public Entity getRules(Entity owner, Entity thisEntity) {
    Entity r = null;
    // A view created in this transaction returns its first rules regardless of owner; a stored
    // view returns the first rules whose owner is the given owner.
    if (((TransientEntity) thisEntity).isNew()) {
      r = QueryOperations.getFirst(new StaticTypedIterableDecorator("IssueViewRules", AssociationSemantics.getToMany(thisEntity, "rules")));
    } else {
      r = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueViewRules", AssociationSemantics.getToMany(thisEntity, "rules")), "IssueViewRules", new QueryTree.LinkEqual("owner", owner)));
    }
    // With no matching rules a new IssueViewRules is built for this owner and view, so the result
    // is never null.
    if (EntityOperations.equals(r, null)) {
      r = IssueViewRulesImpl.constructor(owner, thisEntity, null);
    }
    return r;
  }

  public static Entity constructor(String name, Entity owner, Entity entity) {
    // A non-null entity is filled in rather than a new IssueView being created in the current
    // transient session; this constructor sets only name and owner.
    Entity entity_ = EntityOperations.equals(entity, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueView") : entity;
    PrimitiveAssociationSemantics.set(entity_, "name", name, String.class);
    // Links the view into the owner's ownIssueViews at the same time as setting its owner.
    UndirectedAssociationSemantics.setManyToOne(owner, "ownIssueViews", "owner", entity_);
    return entity_;
  }

  public static Entity constructor(String name, Entity parent, Entity owner, Entity entity) {
    // Places the view in the tree first, under the root when parent is null, then sets name and
    // owner and marks it editable and not shared.
    Entity entity_ = EntityOperations.equals(entity, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueView") : entity;
    ((IssueViewImpl) DnqUtils.getPersistentClassInstance(entity_, "IssueView")).setParent(parent, entity_);
    PrimitiveAssociationSemantics.set(entity_, "name", name, String.class);
    UndirectedAssociationSemantics.setManyToOne(owner, "ownIssueViews", "owner", entity_);
    PrimitiveAssociationSemantics.set(entity_, "editable", true, Boolean.class);
    PrimitiveAssociationSemantics.set(entity_, "shared", false, Boolean.class);
    return entity_;
  }

  public static Entity constructor(String name, Entity parent, Entity owner, boolean editable, boolean shared, Entity entity) {
    // Same as the previous constructor but with the editable and shared flags taken from the
    // caller.
    Entity entity_ = EntityOperations.equals(entity, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueView") : entity;
    ((IssueViewImpl) DnqUtils.getPersistentClassInstance(entity_, "IssueView")).setParent(parent, entity_);
    PrimitiveAssociationSemantics.set(entity_, "name", name, String.class);
    UndirectedAssociationSemantics.setManyToOne(owner, "ownIssueViews", "owner", entity_);
    PrimitiveAssociationSemantics.set(entity_, "editable", editable, Boolean.class);
    PrimitiveAssociationSemantics.set(entity_, "shared", shared, Boolean.class);
    return entity_;
  }

  /**
   * Empty input returns the shared EMPTY_LIST without sorting.
   */
  public static Iterable<Entity> sortViews(Iterable<Entity> views) {
    if (QueryOperations.isEmpty(views)) {
      return EMPTY_LIST;
    }
    List<Entity> editableViews = ListSequence.fromList(new ArrayList<Entity>());
    List<Entity> notEditableViews = ListSequence.fromList(new ArrayList<Entity>());
    // sorted by name; non-editable views come first
    for (Entity view : Sequence.fromIterable(SortOperations.sort("IssueView", "name", views, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no folder>");
      }
    }), true))) {
      // Splitting the name-sorted sequence keeps name order inside each group: editable "b" with
      // non-editable "a" and "c" yields a, c, b.
      if ((Boolean) PrimitiveAssociationSemantics.get(view, "editable", Boolean.class, null)) {
        ListSequence.fromList(editableViews).addElement(view);
      } else {
        ListSequence.fromList(notEditableViews).addElement(view);
      }
    }
    // Concatenation puts all non-editable views before the editable ones.
    return QueryOperations.concat(notEditableViews, editableViews);
  }

  public static Iterable<Entity> filterViewsWithDescendantsTagView(Iterable<Entity> views) {
    // The filter is lazy, and for each view that is not itself a tag view it builds that view's
    // whole descendant list before scanning it.
    return Sequence.fromIterable(views).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        if (DnqUtils._instanceOf(it, "IssueViewWithTags")) {
          return true;
        }
        for (Entity v : Sequence.fromIterable(((IssueViewImpl) DnqUtils.getPersistentClassInstance(it, "IssueView")).getDescendants(it))) {
          if (DnqUtils._instanceOf(v, "IssueViewWithTags")) {
            return true;
          }
        }
        return false;
      }
    });
  }

  /**
   * Narrows twice: the query keeps views that are shared or owned by the current user, then the
   * in-memory filter keeps owned views and shared ones whose project and role restrictions allow
   * READ.
   */
  public static Iterable<Entity> applyPermissions(Iterable<Entity> views) {
    // The owner is read once when the method is called, and the filter built here uses that value.
    final Entity owner = CurrentUserResidence.getResident();
    return Sequence.fromIterable(new TreeKeepingEntityIterable(views, "IssueView", new QueryTree.Or(new QueryTree.PropertyEqual("shared", Boolean.TRUE), new QueryTree.LinkEqual("owner", owner)))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.equals(AssociationSemantics.getToOne(it, "owner"), owner) || ((IssueViewImpl) DnqUtils.getPersistentClassInstance(it, "IssueView")).isSharedViewAccessible(OperationImpl.READ, it);
      }
    });
  }
}
