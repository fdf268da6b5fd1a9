/*
 * Reference-counted holder for a Lucene IndexSearcher over a directory, opened lazily. The count
 * starts at 1 for the creator. employ and dismiss add and remove users, and the dismiss that
 * reaches zero closes the reader and searcher and clears the field. get opens the searcher on
 * first use. Off the aux dispatcher thread, it submits OpenIndexSearcherJob and waits until the
 * field is set. On the dispatcher thread, it opens the searcher directly. createIndexSearcher
 * keeps trying, clearing the index after each IOException.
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
    /**
     * The field is volatile so that threads waiting in get see a searcher written by the
     * dispatcher thread.
     */
    private volatile org.apache.lucene.search.IndexSearcher indexSearcher;
    private final AtomicInteger userCount;


    IndexSearcherReference(@NotNull final TextIndexManagerImpl manager, @NotNull final Directory directory) {
        this.directory = directory;
        this.manager = manager;
        // The count starts at 1 to cover the creator's own use.
        this.userCount = new AtomicInteger(1);
        indexSearcher = null;
    }

    @NotNull
    org.apache.lucene.search.IndexSearcher get() {
        if (indexSearcher == null) {
            final TextIndexAuxJobProcessor processor = TextIndexAuxJobProcessor.getInstance();
            if (!processor.isDispatcherThread()) {
                // The loop repeats because a wait can end after 50 ms before the searcher exists.
                // Each round submits a new open job.
                while (indexSearcher == null) {
                    processor.waitForLatchJob(new OpenIndexSearcherJob(this), 50L, Priority.highest);
                }
            } else {
                // Already on the dispatcher thread, the searcher is opened inline instead of being
                // queued to that thread.
                createIndexSearcher();
            }
        }
        return indexSearcher;
    }

    void employ() {
        userCount.incrementAndGet();
    }

    void dismiss() {
        // Only the decrement that reaches zero closes anything. The earlier dismissals of employed
        // users just lower the count.
        if (userCount.decrementAndGet() == 0) {
            try {
                final IndexSearcher indexSearcher = this.indexSearcher;
                // The field is cleared before closing, so a later get reopens a fresh searcher
                // instead of returning a closed one.
                this.indexSearcher = null;
                if (indexSearcher != null) {
                    // The reader is closed explicitly because it was opened here in
                    // createIndexSearcher.
                    indexSearcher.getIndexReader().close();
                    indexSearcher.close();
                }
            } catch (AlreadyClosedException ignore) {
                // ignore
            } catch (IOException e) {
                throw ExodusException.toRuntime(e);
            }
        }
    }

    int getUserCount() {
        return userCount.get();
    }

    private void createIndexSearcher() {
        // The loop exits only once a searcher exists or an unchecked exception escapes.
        // IOExceptions never end it.
        while (true) {
            try {
                while (indexSearcher == null) {
                    // The reader is opened inside a manager transaction, which is aborted in
                    // finally whether or not opening succeeds.
                    final Transaction txn = manager.beginTransaction();
                    try {
                        indexSearcher = new IndexSearcher(IndexReader.open(directory));
                    } finally {
                        txn.abort();
                    }
                }
                return;
            } catch (IOException e) {
                TextIndexManagerBase.logError("Failed to create indexSearcher", e);
                // After a failed open, the index is cleared and the thread yields before the next
                // attempt.
                manager.clearIndex();
                Thread.yield();
            }
        }
    }

    private static class OpenIndexSearcherJob extends LatchJob {

        @NotNull
        private final IndexSearcherReference ref;

        private OpenIndexSearcherJob(@NotNull final IndexSearcherReference ref) {
            this.ref = ref;
        }

        @Override
        protected void execute() throws Throwable {
            try {
                ref.createIndexSearcher();
            } finally {
                // release is in finally so that a thread waiting on this latch is let go even when
                // opening throws.
                release();
            }
        }
    }
}
