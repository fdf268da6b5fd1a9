/*
 * Base for text index jobs whose processor is a TextIndexManagerBase. getProcessor narrows the
 * processor's type for subclasses. getGroup keys each job by the manager's location, so jobs for
 * the same index location fall in one group.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTextIndexJob extends Job {

    protected AbstractTextIndexJob() {
    }

    @SuppressWarnings({"ConstructorNotProtectedInAbstractClass"})
    protected AbstractTextIndexJob(@NotNull final TextIndexManagerBase processor) {
        super(processor);
    }

    protected AbstractTextIndexJob(@NotNull final TextIndexManagerBase processor,
                                   @NotNull final Priority priority) {
        super(processor, priority);
    }

    @Override
    public TextIndexManagerBase getProcessor() {
        return (TextIndexManagerBase) super.getProcessor();
    }

    @Override
    public String getGroup() {
        return getProcessor().getLocation();
    }
}
