/*
 * Runs once as a migration that deletes every watch rule whose owner fails the READ check on the
 * watch folder holding it. shouldApply checks the ApplicationMetaData marker stored under
 * getName(). apply walks all watch folders and asks the folder's persistent class whether each
 * rule's owner may read that folder. Rules that fail the check are removed and counted, rules that
 * pass are counted as remaining, and then both counts are logged and the marker is saved and
 * committed.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDeleteProhibitedWatchRules extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringDeleteProhibitedWatchRules.class);

    @Override
    public boolean shouldApply(Entity ruleEvent) {
        final ApplicationMetaDataImpl applicationMetaData =
                (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ruleEvent, "ApplicationMetaData");
        return !applicationMetaData.refactoringApplied(getName(), ruleEvent);
    }

    @Override
    public void apply(Entity ruleEvent) {

        // Both counters feed only the log lines after the loop.
        int deleted = 0;
        int remains = 0;
        for (final Entity it : new TreeKeepingEntityIterable(null, "WatchFolder", new QueryTree.GetAll())) {
            final Iterable<Entity> watchRules = new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(it, "watchRules"));
            for (Entity watchRule : watchRules) {
                final WatchFolderImpl watchFolder = (WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder");
                // The check uses the rule's owner and the folder it belongs to, so a rule is kept
                // only when that owner may read that folder.
                if (watchFolder.isAccessible(OperationImpl.READ, AssociationSemantics.getToOne(watchRule, "owner"), it)) {
                    remains++;
                }
                else {
                    EntityOperations.remove(watchRule);
                    deleted++;
                }
            }
        }
        if (log.isInfoEnabled()) {
            log.info("Deleted " + deleted + " prohibited watch rules");
        }
        if (log.isInfoEnabled()) {
            log.info(remains + " remains");
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ruleEvent, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), ruleEvent);
        // The removals and the marker reach the store in this single commit at the end.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
}
