/*
 * Recomputes the stored comment count of every non-draft issue in batches, each batch in its own
 * new transaction, and reports how many updates returned a non-negative result. apply passes
 * doUnit a progress format, the total issue count and a callback. The callback receives a batch
 * size, processes that many issues from the offset held in counter, and returns how many it
 * handled.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCalculateIssueCommentsCount extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringCalculateIssueCommentsCount.class);

    @Override
    public void apply(final Entity data) {
        // Mutable holders let the anonymous callbacks change values in this method; counter is the
        // offset shared across batches and number counts results of 0 or more.
        final Wrappers._int counter = new Wrappers._int(0);
        final Wrappers._int number = new Wrappers._int(0);
        // Counts all issues including drafts, while the batches skip drafts; it serves as both the
        // progress total and the percentage base.
        final int total = QueryOperations.getSize(QueryOperations.queryGetAll("Issue"));
        this.doUnit("%d issues processed. Speed %1.1f issues/sec. Estimated finish at %s", total, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(final Integer param) {
                final Wrappers._int cnt = new Wrappers._int(0);
                _Txn.runNew(new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        for (Entity i : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(IssueImpl.removeDrafts(QueryOperations.queryGetAll("Issue")), counter.value), param))) {
                            if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).updateCommentsCount(i) >= 0) {
                                number.value++;
                            }
                            cnt.value++;
                        }
                        // Advanced only after the loop, so this batch's skip used the offset from
                        // the batch start.
                        counter.value += cnt.value;
                    }
                });
                // Returns the number of issues handled in this call; 0 once the offset passes the
                // last non-draft issue.
                return cnt.value;
            }
        });

        if (log.isInfoEnabled()) log.info("Total issues: " + total);
        // E.g. 30 of 120 gives 25.0%; with total 0 the float division yields NaN rather than
        // throwing.
        if (log.isInfoEnabled()) log.info("Issues with all comments open: " + number.value + " (" + ((float) number.value / (float) total * 100) + "%)");
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(data, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), data);
    }
}
