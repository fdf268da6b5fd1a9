/*
 * Base for jobs that act on a single entity document. It queues itself as soon as it is built and
 * identifies itself by entity id. At run time it skips work when the manager is finished, requeues
 * itself while the manager is suspended, and otherwise wraps the subclass's doExecute in the
 * manager's before and after hooks.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public abstract class IndexingJob extends AbstractTextIndexJob {

    @NotNull
    protected final EntityId id;
    @NotNull
    protected final Priority priority;

    public IndexingJob(@NotNull final TextIndexManagerBase manager, @NotNull final EntityId id, @NotNull Priority priority) {
        super();
        this.id = id;
        this.priority = priority;
        setProcessor(manager);
        // The processor must be set before queueing, since the job is submitted from inside its
        // own constructor.
        queue(Priority.normal);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Two indexing jobs count as equal when they target the same entity id, matching hashCode; the
     * argument is cast, so it must be an IndexingJob.
     */
    public boolean isEqualTo(Job job) {
        return id.equals(((IndexingJob) job).id);
    }

    protected final void execute() throws Throwable {
        final TextIndexManagerBase manager = getProcessor();

        // check if processor is finished and return in this case
        if (manager.isFinished()) {
            return;
        }

        if (manager.isSuspended()) {
            // processor is suspended, postpone execution by queueing the job again
            manager.queue(this, priority);
        } else {
            // The after hook runs in finally, so it still runs when doExecute throws and the two
            // hooks always come in pairs.
            manager.beforeProcessingJobInternal();
            try {
                doExecute();
            } finally {
                manager.afterProcessingJobInternal();
            }
        }
    }

    protected abstract void doExecute() throws Throwable;
}
