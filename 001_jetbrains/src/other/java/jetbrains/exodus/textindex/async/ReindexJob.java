/*
 * Highest-priority job that rebuilds the text index by clearing it and then queueing every entity
 * of the indexed types, both steps running in this one job.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public class ReindexJob extends AbstractTextIndexJob {

    public ReindexJob(@NotNull final TextIndexManagerBase manager) {
        super(manager, Priority.highest);
    }

    @Override
    protected final void execute() throws Throwable {
        final TextIndexManagerBase manager = getProcessor();
        // Clearing comes first so that the documents queued next are indexed into an empty index.
        // The queueing step runs even if the clear step returned early because the manager was
        // finished.
        ClearIndexJob.process(manager);
        QueueUnindexedDocumentsJob.process(manager);
    }

    @Override
    public String getName() {
        return "Rebuild text index";
    }
}
