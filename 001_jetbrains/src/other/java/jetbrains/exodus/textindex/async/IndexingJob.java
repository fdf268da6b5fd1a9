/*
 * Base for jobs tied to one entity id. Each job queues itself on construction. When run, it is
 * dropped if the manager is finished and re-queued at its stored priority if the manager is
 * suspended. Otherwise subclass work runs between the manager's before and after processing hooks.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

abstract public class IndexingJob extends AbstractTextIndexJob {

    @NotNull
    protected final EntityId id;

    @NotNull
    protected final Priority priority;

    public IndexingJob(@NotNull final TextIndexManagerBase manager, @NotNull final EntityId id, @NotNull final Priority priority) {
        this.id = id;
        this.priority = priority;
        // The processor is set before queue so that the job is queued on this manager. The
        // constructor always queues at normal priority; the priority field is used only when
        // execute re-queues.
        setProcessor(manager);
        queue(Priority.normal);
    }

    @Override
    public int hashCode() {
        // hashCode and equality depend only on the entity id.
        return id.hashCode();
    }

    @Override
    public boolean isEqualTo(final Job job) {
        // The argument must be an IndexingJob or the cast throws. Because only ids are compared,
        // an AddDocumentJob and a DeleteDocumentJob for the same id compare equal.
        return id.equals(((IndexingJob) job).id);
    }

    @Override
    protected final void execute() throws Throwable {
        final TextIndexManagerBase manager = getProcessor();
        if (manager.isFinished()) {
            return;
        }
        if (manager.isSuspended()) {
            // While suspended, the job puts itself back on the queue instead of running.
            manager.queue(this, priority);
        } else {
            manager.beforeProcessingJobInternal();
            try {
                doExecute();
            } finally {
                // The after hook runs even when doExecute throws, so each before call is paired
                // with an after call.
                manager.afterProcessingJobInternal();
            }
        }
    }

    abstract protected void doExecute() throws Throwable;
}
