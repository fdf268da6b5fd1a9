/*
 * Base for iterables of text search hits, typed by entity type id, which is negative for all
 * types. It builds the iterator through the subclass's getIteratorUnsafe and retries failed index
 * reads after asking the manager to invalidate its index searcher.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;

import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.exceptions.ExodusException;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

abstract class HitsEntityIterableBase extends EntityIterableBase {

    @NotNull
    protected final TextIndexManagerImpl textIndexManager;
    protected final int entityTypeId;

    protected HitsEntityIterableBase(@NotNull TextIndexManagerImpl textIndexManager, int entityTypeId) {
        super(textIndexManager.getPersistentStore());
        this.textIndexManager = textIndexManager;
        this.entityTypeId = entityTypeId;
    }

    @NotNull
    public EntityIterator getIteratorImpl(@NotNull final PersistentStoreTransaction txn) {
        try {
            int i = 0;
            // 20 retries...
            while (i < 20) {
                try {
                    // Any exception, including IOException, is caught for the first 20 tries; each
                    // failure is logged and the searcher invalidated so the next try reopens it.
                    return getIteratorUnsafe();
                } catch (Exception e) {
                    TextIndexManagerBase.log.info("Failed to read index, iteration " + i, e);
                    textIndexManager.invalidateIndexSearcher();
                }
                ++i;
            }

            // This 21st attempt is not guarded: an IOException becomes an ExodusException and any
            // other exception propagates to the caller.
            return getIteratorUnsafe();
        } catch (IOException e) {
            throw ExodusException.toExodusException(e);
        }
    }

    protected abstract EntityIterator getIteratorUnsafe() throws IOException;
}
