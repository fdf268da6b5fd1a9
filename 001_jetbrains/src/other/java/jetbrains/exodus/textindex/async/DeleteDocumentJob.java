/*
 * Indexing job that removes its entity's document through the manager's deleteDocumentImpl. The
 * finished and suspended checks and the before and after hooks come from IndexingJob.execute.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class DeleteDocumentJob extends IndexingJob {

    public DeleteDocumentJob(@NotNull final TextIndexManagerBase manager, @NotNull final EntityId id) {
        super(manager, id, Priority.normal);
    }

    @Override
    protected void doExecute() throws Throwable {
        getProcessor().deleteDocumentImpl(id);
    }

    @Override
    public String getName() {
        return "Delete text index document";
    }
}
