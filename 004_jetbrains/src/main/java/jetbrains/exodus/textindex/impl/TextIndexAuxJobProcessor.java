/*
 * Gives the text index one shared auxiliary job processor that wraps a thread job processor taken
 * from a shared pool by name. getInstance creates the singleton lazily under the class lock and
 * starts it, and isDispatcherThread reports whether the caller runs on the delegate's thread. A
 * nested handler logs any throwable passed to it.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class TextIndexAuxJobProcessor extends DelegatingJobProcessor<ThreadJobProcessor> {

    /**
     * Read and written only inside the synchronized getInstance, so the class lock guards it.
     */
    private static TextIndexAuxJobProcessor theProcessor = null;

    private static final Log log = LogFactory.getLog(TextIndexAuxJobProcessor.class);

    private static final JobProcessorExceptionHandler EXCEPTION_HANDLER = new TextIndexAuxJobProcessorExceptionHandler();

    public TextIndexAuxJobProcessor(@NotNull ThreadJobProcessor delegate) {
        super(delegate);
    }

    @Override
    public boolean isDispatcherThread() {
        // True only when called from the delegate processor's own thread.
        return delegate.isCurrentThread();
    }

    /**
     * Creation happens once under the class lock, but start() is called on every call, not only on
     * creation.
     */
    static public synchronized TextIndexAuxJobProcessor getInstance() {
        if (theProcessor == null) {
            // The delegate is taken from the shared pool under the name "TextIndexAux".
            theProcessor = new TextIndexAuxJobProcessor(ThreadJobProcessorPool.getOrCreateJobProcessor("TextIndexAux"));
        }
        theProcessor.start();
        return theProcessor;
    }

    /**
     * Handles job failures by logging them and doing nothing else.
     */
    static private final class TextIndexAuxJobProcessorExceptionHandler implements JobProcessorExceptionHandler {
        public void handle(JobProcessor processor, Job job, Throwable t) {
            // The throwable is passed both as the log message and as the logged cause.
            log.error(t, t);
        }
    }
}
