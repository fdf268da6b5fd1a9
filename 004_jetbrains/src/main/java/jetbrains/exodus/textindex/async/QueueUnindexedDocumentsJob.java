/*
 * Job at above-normal priority that walks every entity of each type the metadata marks as indexed
 * and passes each id to the manager's indexDocument. It reads inside a single store transaction
 * that is aborted at the end. Its static process method is shared with ReindexJob, which calls it
 * right after clearing the index so that every entity gets indexed again.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;

import org.jetbrains.annotations.NotNull;

public final class QueueUnindexedDocumentsJob extends AbstractTextIndexJob {

    public QueueUnindexedDocumentsJob(@NotNull TextIndexManagerBase textIndexManager) {
        super(textIndexManager, Priority.above_normal);
    }

    protected void execute() throws Throwable {
        process(getProcessor());
    }

    static void process(final TextIndexManagerBase textIndexManager) {
        TextIndexManagerBase.log.info("Started queueing unindexed entities.");
        final PersistentEntityStore store = textIndexManager.getPersistentStore();
        final TextIndexMetaData metadata = textIndexManager.getMetaData();
        // go through all entities of indexed types and queue them for indexing
        final StoreTransaction txn = store.beginTransaction();
        try {
            for (final String entityType : metadata.getIndexedEntityTypes()) {
                final EntityIterable all = txn.getAll(entityType);
                final EntityIterator it = all.iterator();
                while (it.hasNext()) {
                    final EntityId id = it.nextId();
                    // Null ids from the iterator are skipped rather than passed on to the manager.
                    if (id != null) {
                        // Only the id goes to the manager here; the document is built later, so
                        // this pass stays a cheap walk over ids.
                        textIndexManager.indexDocument(id, false);
                    }
                }
            }
        } finally {
            // The transaction only served reads for the iteration, so it is aborted instead of
            // committed, even when an exception is thrown.
            txn.abort();
        }
        TextIndexManagerBase.log.info("Unindexed entities queued.");
    }

    public String getName() {
        return "Caclulate unindexed documents to be reindexed";
    }
}
