/*
 * Reference-counted holder of a Lucene IndexSearcher that is opened lazily. Callers employ the
 * reference before use and dismiss it afterwards; when the count drops to zero the reader and
 * searcher are closed and the field cleared. Opening always happens on the aux job processor's
 * dispatcher thread: other threads submit a latch job and wait. When opening fails with an
 * IOException, the index is cleared and the open is retried until it succeeds.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.LatchJob;
import jetbrains.exodus.database.persistence.Transaction;
import jetbrains.exodus.exceptions.ExodusException;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.jetbrains.annotations.NotNull;

final class IndexSearcherReference {

    private final TextIndexManagerImpl manager;
    private final Directory directory;
    private final AtomicInteger userCount;
    private volatile IndexSearcher indexSearcher;

    IndexSearcherReference(@NotNull final TextIndexManagerImpl manager, @NotNull final Directory directory) {
        this.directory = directory;
        this.manager = manager;
        // The count starts at 1 for the creator, so one dismiss per employ plus one final dismiss
        // are needed before the searcher is closed.
        this.userCount = new AtomicInteger(1);
        this.indexSearcher = null;
    }

    @SuppressWarnings({"LoopConditionNotUpdatedInsideLoop"})
    @NotNull
    IndexSearcher get() {
        // The loop checks again after each wait, so a wait that ends before the latch job finishes
        // opening simply submits another job.
        while (indexSearcher == null) {
            final TextIndexAuxJobProcessor processor = TextIndexAuxJobProcessor.getInstance();
            if (!processor.isDispatcherThread()) {
                // not in the job dispatcher thread, postpone creation of IndexSearcher
                // by executing in latch job in the dispatcher thread
                processor.waitForLatchJob(new OpenIndexSearcherJob(this), 50L, Priority.highest);
            } else {
                // we are in the dispatcher thread, create IndexSearcher instantly
                createIndexSearcher();
            }
        }
        return indexSearcher;
    }

    void employ() {
        userCount.incrementAndGet();
    }

    void dismiss() {
        // Only the caller that brings the count to zero closes the searcher; the reader is closed
        // explicitly before the searcher.
        if (userCount.decrementAndGet() == 0) {
            try {
                final IndexSearcher indexSearcher = this.indexSearcher;
                // The volatile field is read into a local and cleared first, so the null check and
                // the close act on the same instance and later get calls will open a new searcher.
                this.indexSearcher = null;
                if (indexSearcher != null) {
                    indexSearcher.getIndexReader().close();
                    indexSearcher.close();
                }
            } catch (AlreadyClosedException ignore) {
            } catch (IOException e) {
                throw ExodusException.toExodusException(e);
            }
        }
    }

    int getUserCount() {
        return userCount.get();
    }

    private void createIndexSearcher() {
        while (true) {
            try {
                while (indexSearcher == null) {
                    final Transaction txn = manager.beginTransaction();
                    try {
                        // The manager's transaction is held while opening the reader and then
                        // aborted, so it only brackets the open and commits nothing.
                        indexSearcher = new IndexSearcher(IndexReader.open(directory));
                    } finally {
                        txn.abort();
                    }
                }
                return;
            } catch (IOException e) {
                TextIndexManagerBase.log.error("Failed to create indexSearcher", e);

                // An index that cannot be opened is cleared before retrying, so the loop keeps
                // trying after each failed open.
                manager.clearIndex();

                Thread.yield();
            }
        }
    }

    private static class OpenIndexSearcherJob extends LatchJob {

        @NotNull
        private final IndexSearcherReference ref;

        private OpenIndexSearcherJob(@NotNull IndexSearcherReference ref) {
            this.ref = ref;
        }

        protected void execute() throws Throwable {
            try {
                ref.createIndexSearcher();
            } finally {
                // The latch is released in finally, so a waiting thread is woken even when opening
                // throws.
                release();
            }
        }
    }
}
