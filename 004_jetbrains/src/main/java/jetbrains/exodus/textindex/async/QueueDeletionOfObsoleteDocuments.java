/*
 * Job at above-normal priority that asks the manager to queue deletion of index documents that are
 * obsolete. The work runs inside one store transaction opened just to read the store. That
 * transaction is always aborted afterwards, so the job itself commits nothing to the entity store;
 * the real deletions happen in the jobs the manager queues.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public class QueueDeletionOfObsoleteDocuments extends AbstractTextIndexJob {

    public QueueDeletionOfObsoleteDocuments(@NotNull TextIndexManagerBase textIndexManager) {
        super(textIndexManager, Priority.above_normal);
    }

    protected void execute() throws Throwable {
        process(getProcessor());
    }

    private static void process(final TextIndexManagerBase textIndexManager) throws Throwable {
        TextIndexManagerBase.log.info("Started queueing deletion of obsolete documents.");
        final PersistentEntityStore store = textIndexManager.getPersistentStore();
        final StoreTransaction txn = store.beginTransaction();
        try {
            textIndexManager.queueDeletionOfObsoleteDocuments(txn);
        } finally {
            // Aborting in finally closes the transaction even when the manager's call throws;
            // since it is only read from, nothing is lost.
            txn.abort();
        }
        TextIndexManagerBase.log.info("Obsolete documents queued.");
    }

    public String getName() {
        return "Deletion of obsolete text index documents";
    }
}
