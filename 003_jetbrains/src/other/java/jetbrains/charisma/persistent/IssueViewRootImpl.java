/*
 * Serves the single IssueViewRoot entity that anchors the issue-view tree and answers which views
 * the current user may see. getRoot caches the root in a static field, loading the first stored
 * root or creating one. The list methods start from the root's "rootViews" or from all views, keep
 * those that are shared and readable or owned by the user, and may then narrow by type and sort.
 * Single-view lookups find a project's default folder by name, or the user's global search by
 * ownership. Calls between methods go through the handler registered for the root entity.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewRootImpl extends BasePersistentClassImpl {
    public void run() {
        DnqUtils.setPersistentClassInstance("IssueViewRoot", this);
    }

    /**
     * Sorting is left to IssueViewImpl.sortViews, applied to the profile-narrowed list from
     * getRootViewsUnsorted.
     */
    public Iterable<Entity> getRootViews(Entity issueViewRoot) {
        return IssueViewImpl.sortViews(((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(issueViewRoot, "IssueViewRoot")).getRootViewsUnsorted(issueViewRoot));
    }

    /**
     * Starts from the root views visible to the current user. Without a filter project in the
     * user's profile, that list is returned unchanged.
     */
    public Iterable<Entity> getRootViewsUnsorted(final Entity issueViewRoot) {
        Iterable<Entity> result = ((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(issueViewRoot, "IssueViewRoot")).getRootViewsUnsorted(CurrentUserResidence.getResident(), issueViewRoot);
        Entity userProfile = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident());
        final Entity projectDefaultView;
        final Entity filterProject = AssociationSemantics.getToOne(userProfile, "filterProject");
        if (!(EntityOperations.equals(filterProject, null))) {
            // Example: with filter project "Core", a non-editable shared view named "Core"
            // survives. Any other non-editable view, such as another project's folder, is dropped.
            projectDefaultView = ((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(issueViewRoot, "IssueViewRoot")).getProjectDefaultFolder(filterProject, issueViewRoot);
            // keep editable views plus the filter project's default view
            result = Sequence.fromIterable(result).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity it) {
                    return (Boolean) PrimitiveAssociationSemantics.get(it, "editable", Boolean.class, null) || EntityOperations.equals(it, projectDefaultView);
                }
            });
        }
        return result;
    }

    /**
     * The query keeps root views that are shared or owned by owner. The filter then re-checks each
     * one: owned views pass outright, and shared ones pass only if isSharedViewAccessible grants
     * READ to owner.
     */
    public Iterable<Entity> getRootViewsUnsorted(final Entity owner, final Entity issueViewRoot) {
        return Sequence.fromIterable(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(issueViewRoot, "rootViews")), "IssueView", new QueryTree.Or(new QueryTree.PropertyEqual("shared", true), new QueryTree.LinkEqual("owner", owner)))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity view) {
                return EntityOperations.equals(AssociationSemantics.getToOne(view, "owner"), owner) || ((IssueViewImpl) DnqUtils.getPersistentClassInstance(view, "IssueView")).isSharedViewAccessible(OperationImpl.READ, owner, view);
            }
        });
    }

    /**
     * Uses the profile-narrowed list, keeps views that filterViewsWithDescendantsTagView accepts,
     * then sorts.
     */
    public Iterable<Entity> getRootViewWithTagsViews(Entity issueViewRoot) {
        return IssueViewImpl.sortViews(IssueViewImpl.filterViewsWithDescendantsTagView(((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(issueViewRoot, "IssueViewRoot")).getRootViewsUnsorted(issueViewRoot)));
    }

    /**
     * Unlike getRootViews, this skips the filter-project narrowing. It keeps only
     * IssueViewWithFilter instances before sorting.
     */
    public Iterable<Entity> getRootViewsWithFilter(Entity issueViewRoot) {
        return IssueViewImpl.sortViews(Sequence.fromIterable(((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(issueViewRoot, "IssueViewRoot")).getRootViewsUnsorted(CurrentUserResidence.getResident(), issueViewRoot)).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity v) {
                return DnqUtils._instanceOf(v, "IssueViewWithFilter");
            }
        }));
    }

    public Iterable<Entity> getAllViewsUnsorted(Entity issueViewRoot) {
        // Covers all views, not just root ones. It takes shared views that pass the two-argument
        // READ check and unions them with every view owned by the current user. The result is
        // unsorted.
        return QueryOperations.union(Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueView", new QueryTree.PropertyEqual("shared", true))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity view) {
                return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(view, "IssueView")).isSharedViewAccessible(OperationImpl.READ, view);
            }
        }), new TreeKeepingEntityIterable(null, "IssueView", new QueryTree.LinkEqual("owner", CurrentUserResidence.getResident())));
    }

    public Iterable<Entity> getAllTagViews(Entity issueViewRoot) {
        return IssueViewImpl.sortViews(((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(issueViewRoot, "IssueViewRoot")).getAllTagViewsUnsorted(issueViewRoot));
    }

    /**
     * Same scheme as getAllViewsUnsorted, restricted to the IssueViewWithTags type; getAllTagViews
     * sorts this result.
     */
    public Iterable<Entity> getAllTagViewsUnsorted(Entity issueViewRoot) {
        return QueryOperations.union(Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueViewWithTags", new QueryTree.PropertyEqual("shared", true))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity view) {
                return ((IssueViewImpl) DnqUtils.getPersistentClassInstance(view, "IssueView")).isSharedViewAccessible(OperationImpl.READ, view);
            }
        }), new TreeKeepingEntityIterable(null, "IssueViewWithTags", new QueryTree.LinkEqual("owner", CurrentUserResidence.getResident())));
    }

    public Entity getIssueDefaultView(Entity issue, Entity issueViewRoot) {
        // The default view is resolved through the issue's project, so it is the root view named
        // after that project.
        Entity project = AssociationSemantics.getToOne(issue, "project");
        return ((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(issueViewRoot, "IssueViewRoot")).getProjectDefaultFolder(project, issueViewRoot);
    }

    public Entity getProjectDefaultFolder(Entity project, final Entity issueViewRoot) {
        // A project without a name is looked up as "<undefined>".
        final String name = ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"));
        // Takes the first root view that is shared, not editable and named exactly like the
        // project, or null if there is none. Example: project "Core" matches a shared, read-only
        // root view "Core" but not an editable view of the same name.
        return QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(issueViewRoot, "rootViews")), "IssueView", new QueryTree.And(new QueryTree.And(new QueryTree.PropertyEqual("shared", true), new QueryTree.UnaryNot(new QueryTree.PropertyEqual("editable", true))), new QueryTree.PropertyEqual("name", name))));
    }

    public Entity getGlobalSearchView(Entity issueViewRoot) {
        // Returns the first view that is both in the root's "globalSearches" and in the current
        // user's own views, or null. Each user therefore gets only their own global search.
        return QueryOperations.getFirst(QueryOperations.intersect(new StaticTypedIterableDecorator("IssueViewWithFilter", AssociationSemantics.getToMany(issueViewRoot, "globalSearches")), new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "ownIssueViews"))));
    }

    /**
     * Private, so within this class a root is created only by getRoot, and only when the store has
     * none.
     */
    private static Entity constructor(final Entity __id) {
        final Entity __this = EntityOperations.equals(__id, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueViewRoot") : __id;
        return __this;
    }

    public static Entity getRoot() {
        // The unlocked check serves the common case once ROOT is set, without taking the lock.
        if (!(EntityOperations.equals(ROOT, null))) {
            return ROOT;
        }
        synchronized (IssueViewRootImpl.class) {
            // The check is repeated under the class lock, so a caller that waited on the lock
            // reuses the root set by the first caller.
            if (EntityOperations.equals(ROOT, null)) {
                // A root already in the store is preferred; only if none exists is a new one made
                // in the current transient session.
                ROOT = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueViewRoot", new QueryTree.GetAll()));
            }
            if (EntityOperations.equals(ROOT, null)) {
                ROOT = constructor(null);
            }
            return ROOT;
        }
    }

    /**
     * Cache for getRoot. Once set, it is returned without querying the store again.
     */
    public static Entity ROOT;
    private static final String SEARCH_RESULTS = "Search results: ";
    private static final String QUOTE = "\"";
}
