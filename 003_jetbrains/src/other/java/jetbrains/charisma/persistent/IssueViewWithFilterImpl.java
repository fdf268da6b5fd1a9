/*
 * Implements issue views whose issues come from a tree of filter expressions held in the
 * "rootExpr" link. Fetching issues, testing membership and listing projects all delegate to the
 * root expression's handler. copy, touch and intersectWithFilter build or replace parts of that
 * tree. A new view starts with an empty expression. Destroying a view first drops it from the
 * root's global searches, then runs the inherited cleanup.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewWithFilterImpl extends IssueViewImpl {
    @Override
    public void run() {
        DnqUtils.setPersistentClassInstance("IssueViewWithFilter", this);
    }

    @Override
    public void destructor(Entity __this) {
        // Unlinks the view from the root's "globalSearches" before the inherited destructor runs,
        // so the root keeps no link to the deleted view.
        DirectedAssociationSemantics.removeToMany(IssueViewRootImpl.getRoot(), "globalSearches", __this);
        super.destructor(__this);
    }

    @Override
    public Entity getProjectContext(Entity __this) {
        Entity rootExpr = AssociationSemantics.getToOne(__this, "rootExpr");
        // Only a simple filter expression yields a project: the first of its projects, or null
        // when it lists none. Any other root expression type returns null.
        if (DnqUtils._instanceOf(rootExpr, "IssueSimpleFilterExpr")) {
            Entity expr = DnqUtils.cast(rootExpr, "IssueSimpleFilterExpr");
            return QueryOperations.getFirst(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(expr, "projects")));
        }
        return null;
    }

    @Override
    public String getTypeName(Entity __this) {
        return "with filter";
    }

    public void touch(Entity rootExpr, Entity __this) {
        // Stamps the current time in "date" and sets the given expression as the view's owned root
        // expression, with its "view" back link.
        PrimitiveAssociationSemantics.set(__this, "date", Long.valueOf(System.currentTimeMillis()));
        AggregationAssociationSemantics.setOneToOne(__this, "rootExpr", "view", rootExpr);
    }

    public Entity copy(Entity owner, Entity __this) {
        // The copy is named after the original plus " copy"; for example, "Bugs" becomes "Bugs
        // copy", or "<no folder> copy" when the name is absent. It keeps the same parent, gets the
        // new owner, and then has the original's root expression copied onto it.
        Entity result = constructor(((String) PrimitiveAssociationSemantics.get(__this, "name", String.class, "<no folder>")) + " copy", AssociationSemantics.getToOne(__this, "parent"), owner, null);
        ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this, "rootExpr"), "IssueFilterExpr")).copy(result, null, AssociationSemantics.getToOne(__this, "rootExpr"));
        return result;
    }

    @Override
    public Entity copyAndAddSimpleFilter(Entity simpleFilter, Entity owner, Entity __this) {
        // The original is copied first, so it is never changed. A null or empty simple filter
        // leaves the result with just the copied expression.
        Entity result = ((IssueViewWithFilterImpl) DnqUtils.getPersistentClassInstance(__this, "IssueViewWithFilter")).copy(owner, __this);
        if (!(EntityOperations.equals(simpleFilter, null))) {
            if (!(((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(simpleFilter, "IssueSimpleFilterExpr")).isEmpty(simpleFilter))) {
                ((IssueViewWithFilterImpl) DnqUtils.getPersistentClassInstance(result, "IssueViewWithFilter")).intersectWithFilter(simpleFilter, result);
            }
        }
        return result;
    }

    public void intersectWithFilter(Entity toIntersect, Entity __this) {
        // Builds an AND operator for this view around the current root expression. The filter to
        // intersect is then copied with that operator as its parent.
        Entity ao = IssueFilterAndOpImpl.constructor(__this, AssociationSemantics.getToOne(__this, "rootExpr"), null);
        ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(toIntersect, "IssueFilterExpr")).copy(__this, ao, toIntersect);
    }

    @Override
    protected Iterable<Entity> getIssuesInternal(Entity view) {
        return ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(view, "rootExpr"), "IssueFilterExpr")).getIssues(AssociationSemantics.getToOne(view, "rootExpr"));
    }

    public Iterable<Entity> getPossibleViewRefs(Entity view) {
        // The exclusion list always starts with the view itself.
        final List<Entity> excluded = ListSequence.fromListAndArray(new ArrayList<Entity>(), view);
        final Entity root = IssueViewRootImpl.getRoot();
        Entity globalSearchView = ((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(root, "IssueViewRoot")).getGlobalSearchView(root);
        // The global search view is excluded only when the current user owns one, as
        // getGlobalSearchView returns null otherwise.
        if (!(EntityOperations.equals(globalSearchView, null))) {
            ListSequence.fromList(excluded).addElement(globalSearchView);
        }
        // all visible views except groups, this view and the global search view
        return QueryOperations.exclude(QueryOperations.exclude(((IssueViewRootImpl) DnqUtils.getPersistentClassInstance(root, "IssueViewRoot")).getAllViewsUnsorted(root), new TreeKeepingEntityIterable(null, "IssueViewGroup", new QueryTree.GetAll())), excluded);
    }

    @Override
    protected boolean containsIssueInternal(Entity issue, Entity view) {
        // Membership uses the same root expression as getIssuesInternal, so both answer from one
        // filter tree.
        return ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(view, "rootExpr"), "IssueFilterExpr")).matchesIssue(issue, AssociationSemantics.getToOne(view, "rootExpr"));
    }

    @Override
    public Iterable<Entity> fetchProject(Entity view) {
        return ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(view, "rootExpr"), "IssueFilterExpr")).fetchProjects(AssociationSemantics.getToOne(view, "rootExpr"));
    }

    public static Entity constructor(String name, Entity parent, Entity owner, Entity __id) {
        final Entity __this = EntityOperations.equals(__id, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueViewWithFilter") : __id;
        IssueViewImpl.constructor(name, parent, owner, __this);
        // The view begins with an empty expression aggregated as its root, back-linked through
        // "view".
        AggregationAssociationSemantics.setOneToOne(__this, "rootExpr", "view", IssueFilterEmptyExprImpl.constructor(__this, null, null));
        return __this;
    }
}
