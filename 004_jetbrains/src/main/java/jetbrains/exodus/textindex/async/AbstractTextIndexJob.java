/*
 * Base for the text index's asynchronous jobs: each job is bound to a TextIndexManagerBase, which
 * subclasses fetch through the narrowed getProcessor and use as both scheduler and index backend.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTextIndexJob extends Job {

    protected AbstractTextIndexJob() {
    }

    protected AbstractTextIndexJob(@NotNull TextIndexManagerBase processor) {
        super(processor);
    }

    protected AbstractTextIndexJob(@NotNull TextIndexManagerBase processor, @NotNull Priority priority) {
        super(processor, priority);
    }

    @Override
    public TextIndexManagerBase getProcessor() {
        return (TextIndexManagerBase) super.getProcessor();
    }

    /**
     * Reports the manager's index location as the job's group, so all jobs of one manager share a
     * group.
     */
    public String getGroup() {
        return getProcessor().getLocation();
    }
}
