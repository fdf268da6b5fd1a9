/*
 * Builds a sorted tree of issues from a flat issue list so subtasks appear under their parents.
 * buildHierarchy first walks each listed issue up its parent chain, giving every issue and newly
 * met ancestor an ordering index and collecting the chain tops. It then hands those tops to
 * addIssues, which descends through subtasks depth-first. The visited id set and the index map are
 * shared across that whole walk. Each node's children stay sorted by the absolute value of its
 * index.
 */
package jetbrains.charisma.smartui.issueCommon;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueHierarchyNode implements Comparable<IssueHierarchyNode> {
    /**
     * Ordering key: a positive list position, a negative value for ancestors added by
     * buildHierarchy, a synthetic value for unindexed issues, or Integer.MAX_VALUE for the null
     * root.
     */
    private final int index;
    private final Entity member;
    /**
     * Because compareTo looks only at absolute indices, two nodes with equal absolute index count
     * as duplicates here, and TreeSet.add keeps only the first.
     */
    private final SortedSet<IssueHierarchyNode> children = new TreeSet<IssueHierarchyNode>();

    private IssueHierarchyNode(Entity member, long memberId, Map<Long, Integer> indices) {
        if (EntityOperations.equals(member, null)) {
            index = Integer.MAX_VALUE;
        } else {
            Integer idx = indices.get(memberId);
            // An issue absent from the map gets its local id offset by the map size, e.g. id 40
            // with 3 indexed issues gives 43.
            index = (idx == null) ? (int) memberId + indices.size():idx;
        }
        this.member = member;
    }

    @Override
    public int compareTo(IssueHierarchyNode other) {
        int x = getIndex();
        int y = other.getIndex();
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    private int getIndex() {
        // The sign only marks how an index was assigned, so ordering ignores it: an ancestor at -1
        // sorts as 1.
        return Math.abs(index);
    }

    public boolean ponaehal() {
        // True only for nodes whose index buildHierarchy stored as negative while climbing from a
        // listed issue.
        return index < 0;
    }

    public Entity getIssue() {
        return DnqUtils.cast(member, "Issue");
    }


    public Entity getParent(Entity issue) {
        return getParent(issue, null);
    }

    /**
     * Depth-first search for the node holding issue; each child is searched with this node's issue
     * as the candidate parent. Null comes back when issue is absent, and also when it hangs
     * directly under the root, whose parent argument is null.
     */
    public Entity getParent(Entity issue, Entity parent) {
        if (EntityOperations.equals(member, issue)) {
            return parent;
        } else {
            if (children != null) {
                for (IssueHierarchyNode child : children) {
                    Entity result = child.getParent(issue, getIssue());
                    if (!EntityOperations.equals(result, null)) {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    public SortedSet<IssueHierarchyNode> getChildren() {
        return children;
    }


    /**
     * Adds each issue that is new to visited and is either indexed or matched by the filter for
     * the current user. Only readable ones become children, and their subtasks are then added
     * recursively under them.
     */
    public void addIssues(Iterable<Entity> issues, final LongHashSet visited, final Map<Long, Integer> indices, final FilterData filterData) {
        Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
            @Override
            public void visit(Entity issue) {
                final long id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue,"Issue")).getPersistentLocalId(issue);
                if (visited.contains(id)) {
                    return;
                }
                if (indices.get(id) != null || filterData.getFilter().matchesIssue(issue, filterData.getContext(), CurrentUserResidence.getResident())) {
                    // Marked before the read check, so an unreadable issue is still skipped
                    // elsewhere and its subtasks are never reached through it.
                    visited.add(id);
                    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue,"Issue")).isAccessible(Operation.READ, issue)) {
                        final IssueHierarchyNode child = new IssueHierarchyNode(issue, id, indices);
                        children.add(child);
                        child.addIssues(((IssueImpl) DnqUtils.getPersistentClassInstance(issue,"Issue")).getSubtasks(issue), visited, indices, filterData);
                    }
                }
            }
        });
    }

    /**
     * Example: input [A], where A's parent P has no parent. P gets -1 and becomes top level, and A
     * gets 2. The tree is then root -> P -> A, with P sorting first.
     */
    public static IssueHierarchyNode buildHierarchy(Iterable<Entity> issues, FilterData filterData) {
        Set<Entity> topLevelIssues = new LinkedHashSet<Entity>();
        LongHashSet visited = new LongHashSet();
        int i = 1;
        final Map<Long, Integer> indices = new LongHashMap<Integer>();
        for (Entity issue : issues) {
            Entity current = issue;
            final long id = ((IssueImpl) DnqUtils.getPersistentClassInstance(current,"Issue")).getPersistentLocalId(current);
            if (!visited.contains(id)) {
                loop:
                while (true) {
                    Entity parent = ((IssueImpl) DnqUtils.getPersistentClassInstance(current,"Issue")).getParentIssue(current);
                    if (EntityOperations.equals(parent, null)) {
                        topLevelIssues.add(current);
                        break loop;
                    } else {
                        final long parentId = ((IssueImpl) DnqUtils.getPersistentClassInstance(parent,"Issue")).getPersistentLocalId(parent);
                        if (indices.get(parentId) == null) {
                            // ancestors reached only through their subtasks get negative indices
                            indices.put(parentId, -(i++));
                            current = parent;
                        } else {
                            // An already indexed ancestor means this chain's top was collected
                            // earlier, so the climb stops.
                            break loop;
                        }

                    }
                }
                // A listed issue gets its position after any ancestors indexed above; if it
                // appears twice, the later position overwrites the earlier one.
                indices.put(id, i++);
            }
        }
        // The null root sorts last and only serves as the container for top-level issues.
        final IssueHierarchyNode topLevelNode = new IssueHierarchyNode(null, 0, indices);
        topLevelNode.addIssues(topLevelIssues, visited, indices, filterData);
        return topLevelNode;
    }
}
