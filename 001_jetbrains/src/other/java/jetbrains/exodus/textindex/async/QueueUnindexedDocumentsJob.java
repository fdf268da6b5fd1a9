/*
 * Above-normal-priority job that walks every entity of each indexed entity type in one store
 * transaction. It passes each entity id to manager.indexDocument with false as the second
 * argument. ReindexJob also uses it after the index is cleared.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.StoreTransaction;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;

import org.jetbrains.annotations.NotNull;

public final class QueueUnindexedDocumentsJob extends AbstractTextIndexJob {

    public QueueUnindexedDocumentsJob(@NotNull final TextIndexManagerBase manager) {
        super(manager, Priority.above_normal);
    }

    @Override
    protected void execute() throws Throwable {
        process(getProcessor());
    }

    /**
     * The method is static with package access so that ReindexJob can call it directly after
     * ClearIndexJob.process.
     */
    static void process(final TextIndexManagerBase manager) {
        TextIndexManagerBase.logInfo("Started queueing unindexed entities.");
        final PersistentEntityStore store = manager.getPersistentStore();
        final TextIndexMetaData metadata = manager.getMetaData();
        // A single transaction serves all entity types. It is aborted in finally rather than
        // committed, even if iteration throws.
        StoreTransaction txn = store.beginTransaction();
        try {
            for (final String entityType : metadata.getIndexedEntityTypes()) {
                final EntityIterator it = txn.getAll(entityType).iterator();
                while (it.hasNext()) {
                    final EntityId id = it.nextId();
                    // nextId may yield null; such entries are skipped.
                    if (id != null) {
                        // For example, 3 indexed types with 10 entities each produce 30 calls
                        // here.
                        manager.indexDocument(id, false);
                    }
                }
            }
        } finally {
            txn.abort();
        }
        TextIndexManagerBase.logInfo("Unindexed entities queued.");
    }

    @Override
    public String getName() {
        return "Caclulate unindexed documents to be reindexed";
    }
}
