/*
 * Gives every issue in a group connected by "Duplicate" issue links the same duplicateCluster
 * number. apply pages through issues that have any issueLinks2 entry, 100 at a time. For each
 * issue not yet seen on the current page, getDuplicateCluster finds the root duplicate via
 * IssueImpl and grows the cluster from it with recursiveDuplicateSearch. Clusters with more than
 * one member get the root's local id plus one written to each member, and each page ends with an
 * intermediate commit. If no Duplicate link type exists, only the applied marker is saved.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCalculateDuplicateClusters extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringCalculateDuplicateClusters.class);

    /**
     * Depth-first search: adds each distinct source of a Duplicate link whose target is i, found
     * among i's own issueLinks2. The contains check keeps cycles from recursing forever.
     */
    private void recursiveDuplicateSearch(Entity i, Entity duplicateType, Set<Entity> cluster) {
        for (Entity issue : QueryOperations.selectDistinct(
                QueryOperations.query(AssociationSemantics.getToMany(i, "issueLinks2"), "IssueLink",
                        new And(new LinkEqual("linkType", duplicateType), new LinkEqual("target", i))), "source")
                ) {
            if (!cluster.contains(issue)) {
                cluster.add(issue);
                // Reads at most two elements to test for "two or more links" without walking the
                // whole sequence; recursion is skipped for an issue with fewer than two
                // issueLinks2.
                Iterator<Entity> itr = Sequence.fromIterable(AssociationSemantics.getToMany(issue, "issueLinks2")).iterator();
                if (itr.hasNext()) {
                    itr.next();
                    if (itr.hasNext()) {
                        recursiveDuplicateSearch(issue, duplicateType, cluster);
                    }
                }
            }
        }
    }

    /**
     * Fills cluster as a side effect and returns the root, which supplies the cluster id.
     */
    private Entity getDuplicateCluster(Entity i, Entity duplicateType, Set<Entity> cluster) {
        final Entity root = ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getRootDuplicate(i);
        // Added first so the root is a member even when no Duplicate link leads back to it.
        cluster.add(root);
        recursiveDuplicateSearch(root, duplicateType, cluster);
        return root;
    }

    @Override
    public void apply(Entity data) {
        final Entity duplicateType = IssueLinkTypeImpl.getLinkType("Duplicate");
        if (!EntityOperations.equals(duplicateType, null)) {
            boolean goOn = true;
            int from = 0;
            int step = 100;
            while (goOn) {
                Set<Entity> visited = new HashSet<Entity>();
                goOn = false;
                // Fetches one page of issues with at least one issueLinks2 entry starting at
                // offset from; the take count works out to step. The page is materialised as a
                // list.
                Iterable<Entity> issues = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "Issue", new LinkNotNull("issueLinks2")), from), from + step - from)).toListSequence();
                for (Entity issue : issues) {
                    // visited is rebuilt for every page, so a cluster that reaches issues on a
                    // later page is recomputed and written again there.
                    if (!visited.contains(issue)) {
                        // Any unvisited issue keeps paging going, and visited is empty at the
                        // start of each page, so the loop ends only on a page with no issues.
                        goOn = true;
                        Set<Entity> cluster = new HashSet<Entity>();
                        final Entity root = getDuplicateCluster(issue, duplicateType, cluster);
                        if (cluster.size() > 1) {
                            // E.g. a root with local id 41 gives cluster id 42 for every member; a
                            // root with local id 0 gets 1.
                            final long clusterId = root.getId().getLocalId() + 1;
                            for (Entity member : cluster) {
                                PrimitiveAssociationSemantics.set(member, "duplicateCluster", clusterId, Long.class);
                            }
                            visited.addAll(cluster);
                        }
                    }
                }
                from += step;
                // Commits after each page, so changes are persisted page by page.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
                if (log.isInfoEnabled()) log.info("Issues processed: " + from);
            }
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(data, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), data);
    }
}
