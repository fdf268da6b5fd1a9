package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.core.execution.RunnableJob;

import java.util.concurrent.Executor;

import org.springframework.core.task.TaskExecutor;

/**
 * Teamsys shared thread pool which may be used as  Spring {@code TaskExecutor}.
 */
public class QuartzSharedAsyncProcessorExecutor implements Executor, TaskExecutor {
    /**
     * Only constructs a RunnableJob for the shared processor; the job reference is not kept.
     */
    public void execute(Runnable r) {
        new RunnableJob(QuartzJobProcessor.getInstance(), r);
    }
}
