/*
 * Base for iterables over text search hits, bound to a text index manager and an entity type id.
 * getIteratorImpl calls the subclass's getIteratorUnsafe up to 20 times. Any exception is logged
 * and invalidates the manager's index searcher before the next try. A 21st call follows, and an
 * IOException from it becomes a runtime exception.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;

import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentStoreTransaction;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.exceptions.ExodusException;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

abstract class HitsEntityIterableBase extends EntityIterableBase {

    @NotNull
    protected final TextIndexManagerImpl textIndexManager;
    /**
     * The entity type id is passed in for subclasses; it is not used in this class.
     */
    protected final int entityTypeId;

    protected HitsEntityIterableBase(@NotNull final TextIndexManagerImpl textIndexManager, final int entityTypeId) {
        super(textIndexManager.getPersistentStore());
        this.textIndexManager = textIndexManager;
        this.entityTypeId = entityTypeId;
    }

    @Override
    @NotNull
    public EntityIterator getIteratorImpl(@NotNull final PersistentStoreTransaction txn) {
        try {
            // retry with a fresh index searcher, then make a last attempt that propagates IOException
            for (int i = 0; i < 20; ++i) {
                try {
                    return getIteratorUnsafe();
                } catch (Exception e) {
                    TextIndexManagerBase.logInfo("Failed to read index, iteration " + i, e);
                    textIndexManager.invalidateIndexSearcher();
                }

            }
            // An exception from this final call propagates. Only an IOException is converted.
            return getIteratorUnsafe();
        } catch (IOException e) {
            throw ExodusException.toRuntime(e);
        }
    }

    protected abstract EntityIterator getIteratorUnsafe() throws IOException;
}
