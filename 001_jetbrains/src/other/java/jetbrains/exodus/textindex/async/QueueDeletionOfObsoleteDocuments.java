/*
 * Above-normal-priority job that opens a store transaction and runs the manager's
 * queueDeletionOfObsoleteDocuments against it, logging at start and end.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.StoreTransaction;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public class QueueDeletionOfObsoleteDocuments extends AbstractTextIndexJob {

    public QueueDeletionOfObsoleteDocuments(@NotNull final TextIndexManagerBase manager) {
        super(manager, Priority.above_normal);
    }

    @Override
    protected void execute() throws Throwable {
        process(getProcessor());
    }

    private static void process(final TextIndexManagerBase manager) throws Throwable {
        TextIndexManagerBase.logInfo("Started queueing deletion of obsolete documents.");
        final PersistentEntityStore store = manager.getPersistentStore();
        // The transaction is never committed.
        final StoreTransaction txn = store.beginTransaction();
        try {
            manager.queueDeletionOfObsoleteDocuments(txn);
        } finally {
            // The abort sits in finally, so the transaction is ended even when the manager call
            // throws.
            txn.abort();
        }
        TextIndexManagerBase.logInfo("Obsolete documents queued.");
    }

    @Override
    public String getName() {
        return "Deletion of obsolete text index documents";
    }
}
