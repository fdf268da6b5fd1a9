/*
 * Indexing job that looks up its entity in the current thread's session and passes it, with its
 * metadata, to the manager's indexDocumentImpl. Debug lines are logged before and after the work.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class AddDocumentJob extends IndexingJob {

    public AddDocumentJob(@NotNull final TextIndexManagerBase manager, @NotNull final EntityId id) {
        super(manager, id, Priority.normal);
    }

    @Override
    protected void doExecute() throws Throwable {
        final TextIndexManagerBase manager = getProcessor();
        final Entity e = manager.getTransientStore().getThreadSession().getEntity(id);
        // If the session returns no entity for the id, there is nothing to index and the job ends
        // quietly.
        if (e == null) {
            return;
        }
        // The id string is built once and shared by both log calls.
        final String idStr = id.toString();
        TextIndexManagerBase.logDebug("Started indexing ", idStr, '.');
        manager.indexDocumentImpl(e, manager.getEntityMetaData(e));
        TextIndexManagerBase.logDebug("Finished indexing ", idStr, '.');
    }

    @Override
    public String getName() {
        return "Add text index document";
    }
}
