/*
 * Job at normal priority that removes one entity's document from the index by id, through the
 * manager's deleteDocumentImpl, with no entity lookup needed.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class DeleteDocumentJob extends IndexingJob {

    public DeleteDocumentJob(@NotNull TextIndexManagerBase manager, @NotNull EntityId id) {
        super(manager, id, Priority.normal);
    }

    @Override
    protected void doExecute() throws Throwable {
        getProcessor().deleteDocumentImpl(id);
    }

    public String getName() {
        return "Delete text index document";
    }
}
