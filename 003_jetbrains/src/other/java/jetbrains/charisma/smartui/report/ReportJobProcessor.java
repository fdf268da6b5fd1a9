/*
 * A single shared job processor for reports: at class load it takes the pooled thread processor
 * named ReportJobProcessor, starts it and installs DefaultExceptionHandler. isCurrentThread asks
 * that delegate whether the calling thread is its own.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.core.execution.DelegatingJobProcessor;
import com.jetbrains.teamsys.core.execution.ThreadJobProcessor;
import com.jetbrains.teamsys.core.execution.ThreadJobProcessorPool;

import jetbrains.charisma.persistent.DefaultExceptionHandler;

public class ReportJobProcessor  extends DelegatingJobProcessor<ThreadJobProcessor> {

    private static ReportJobProcessor INSTANCE = new ReportJobProcessor();

    private ReportJobProcessor(){
        super(ThreadJobProcessorPool.getOrCreateJobProcessor("ReportJobProcessor"));
        start();
        setExceptionHandler(new DefaultExceptionHandler());
    }

    public boolean isCurrentThread() {
        return _delegate.isCurrentThread();
    }

    public static ReportJobProcessor getInstance() {
        return INSTANCE;
    }
}
