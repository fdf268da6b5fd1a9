/*
 * Job that indexes one entity by id at normal priority. When it runs, it loads the entity in the
 * current thread's session of the transient store and hands it, with its metadata, to the manager
 * for indexing.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class AddDocumentJob extends IndexingJob {

    public AddDocumentJob(@NotNull final TextIndexManagerBase manager, @NotNull final EntityId id) {
        super(manager, id, Priority.normal);
    }

    @Override
    protected void doExecute() throws Throwable {
        final TextIndexManagerBase manager = getProcessor();
        // The entity is looked up at execution time, not at construction, so the index gets the
        // entity's state when the job runs rather than when it was queued.
        final Entity entity = manager.getTransientStore().getThreadSession().getEntity(id);
        final String idStr = id.toString();
        TextIndexManagerBase.log.debug("Started indexing " + idStr + '.');
        manager.indexDocumentImpl(entity, manager.getEntityMetaData(entity));
        TextIndexManagerBase.log.debug("Finished indexing " + idStr + '.');
    }

    public String getName() {
        return "Add text index document";
    }
}
