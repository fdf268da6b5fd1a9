/*
 * Deletes every IssueReport that lacks an x or a y axis and logs how many were removed. It then
 * records the refactoring under getName() in ApplicationMetaData and commits once. shouldApply
 * runs it only for entities whose version property is below 102 and that have no such record.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringEmptyReports extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringEmptyReports.class);

    public RefactoringEmptyReports() {
    }

    @Override
    public boolean shouldApply(Entity EmptyReports) {
        // version is unboxed to int. A value of 101 passes this test; 102 or higher never applies.
        int version = (Integer) PrimitiveAssociationSemantics.get(EmptyReports, "version", Integer.class, null);
        return version < 102 && !(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(EmptyReports, "ApplicationMetaData")).refactoringApplied(getName(), EmptyReports));
    }

    @Override
    public void apply(Entity EmptyReports) {
        // The counter is wrapped so the anonymous visitor can increment it.
        final Wrappers._long deleted = new Wrappers._long(0);
        // Selects reports where xAxis is null or yAxis is null. A report missing both is removed
        // and counted once.
        Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueReport", new QueryTree.Or(new QueryTree.LinkEqual("xAxis", null), new QueryTree.LinkEqual("yAxis", null)))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                EntityOperations.remove(it);
                deleted.value++;
            }
        });
        if (log.isInfoEnabled()) {
            log.info("Bad reports deleted: " + deleted.value);
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(EmptyReports, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), EmptyReports);
        // One commit covers all the deletions and the applied record.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
}
