/*
 * Merges the watch rules one user holds on the same watch folder into a single rule whose mask is
 * the bitwise OR of all their masks. apply pages through watch folders PACKAGE_SIZE at a time. For
 * each folder it finds the distinct owners of the folder's rules and collapses each owner's rules
 * on that folder, committing after each page. The refactoring is recorded under NAME in
 * ApplicationMetaData at the end, and shouldApply checks that record.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDuplicateWatchFolders extends Refactoring {

    private static final String NAME = "Merge duplicate watchfolders for pair (tag, user) once more";
    /**
     * Number of watch folders read per page and per intermediate commit.
     */
    private static final int PACKAGE_SIZE = 100;

    protected static Log log = LogFactory.getLog(RefactoringDuplicateWatchFolders.class);

    @Override
    public boolean shouldApply(Entity DuplicateWatchFolders) {
        ApplicationMetaDataImpl amd = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(DuplicateWatchFolders, "ApplicationMetaData");
        return !(amd.refactoringApplied(NAME, DuplicateWatchFolders));
    }

    @Override
    public void apply(final Entity DuplicateWatchFolders) {
        // The folder count is taken once. Pages start at offsets 0, 100, 200 and so on while the
        // offset is below the count, so 250 folders give three pages.
        int wfSize = QueryOperations.getSize(new TreeKeepingEntityIterable(null, "WatchFolder", new QueryTree.GetAll()));
        for (int pack = 0; pack < wfSize; pack += PACKAGE_SIZE) {
            for (final Entity watchFolder : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(new TreeKeepingEntityIterable(null, "WatchFolder", new QueryTree.GetAll()), pack), PACKAGE_SIZE))) {
                // Visits each distinct owner of the folder's rules once, so an owner with many
                // rules on the folder is merged in a single pass.
                Sequence.fromIterable(QueryOperations.selectDistinct(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(watchFolder, "watchRules")), "owner")).visitAll(new IVisitor<Entity>() {
                    public void visit(final Entity user) {
                        // Picks, from the owner's own rules, only those that point at this folder.
                        Iterable<Entity> watchRules = new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(user, "watchRules")),
                                "WatchRule", new QueryTree.LinkEqual("watchFolder", watchFolder));
                        int wrSize = QueryOperations.getSize(watchRules);
                        // One rule needs no merge. With two or more, the first returned is kept
                        // and the rest are folded into it.
                        if (wrSize > 1) {
                            Entity remaining = QueryOperations.getFirst(watchRules);
                            // The mask sits in a Wrappers._T because the anonymous visitor below
                            // must update it. It starts from the kept rule's mask.
                            final Wrappers._T<Integer> currentMask = new Wrappers._T<Integer>((Integer) PrimitiveAssociationSemantics.get(remaining, "mask", Integer.class, null));
                            Sequence.fromIterable(QueryOperations.skip(watchRules, 1)).visitAll(new IVisitor<Entity>() {
                                public void visit(Entity it) {
                                    // ORs each extra rule's mask in before deleting that rule.
                                    // Masks 1, 4 and 2 end as 7 on the kept rule.
                                    currentMask.value = currentMask.value | (Integer) PrimitiveAssociationSemantics.get(it, "mask", Integer.class, null);
                                    EntityOperations.remove(it);
                                }
                            });
                            PrimitiveAssociationSemantics.set(remaining, "mask", currentMask.value, Integer.class);
                        }
                    }
                });

            }
            // Commits after each page of folders.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(DuplicateWatchFolders, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, DuplicateWatchFolders);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
}
