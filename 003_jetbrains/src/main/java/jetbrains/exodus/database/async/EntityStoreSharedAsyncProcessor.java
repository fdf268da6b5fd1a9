/*
 * Holds one shared multithreaded job processor for entity store background work, created lazily
 * and started on each getInstance call, whose job failures are only logged.
 */
package jetbrains.exodus.database.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;
import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public final class EntityStoreSharedAsyncProcessor extends MultiThreadDelegatingJobProcessor {

    /**
     * The lazily created singleton, read and written only inside the synchronized static
     * accessors.
     */
    protected static EntityStoreSharedAsyncProcessor _theProcessor = null;
    
    @NonNls private static String THREAD_NAME = EntityStoreSharedAsyncProcessor.class.getSimpleName();
    private static final Log log = LogFactory.getLog(EntityStoreSharedAsyncProcessor.class);

    private static JobProcessorExceptionHandler EXCEPTION_HANDLER = new EntityStoreSharedAsyncProcessorExceptionHandler();

    private EntityStoreSharedAsyncProcessor() {
        // The thread count comes from the system property
        // jetbrains.youtrack.AsyncProcessorThreads; otherwise half the available processors,
        // clamped to 1..2, is used, so 8 cores gives 4 then 2, while 1 core gives 0 then 1.
        super(THREAD_NAME,
              Integer.getInteger("jetbrains.youtrack.AsyncProcessorThreads",
                                 Math.max(1, 
                                          Math.min(2, 
                                                   // use 2 threads at most, but try to evaluate by the number of cores in the system
                                                   Runtime.getRuntime().availableProcessors() / 2))));
        setExceptionHandler(EXCEPTION_HANDLER);        
    }

    /**
     * Synchronizing on the class means concurrent first calls create exactly one instance.
     */
    public static synchronized EntityStoreSharedAsyncProcessor getInstance() {
        if (_theProcessor == null) {
            _theProcessor = new EntityStoreSharedAsyncProcessor();
        }
        _theProcessor.start();
        return _theProcessor;
    }

    @Nullable
    public static synchronized EntityStoreSharedAsyncProcessor getInstanceDontCreate() {
        return _theProcessor;
    }

    private static final class EntityStoreSharedAsyncProcessorExceptionHandler implements JobProcessorExceptionHandler {

        /**
         * The throwable is logged as both message and cause; nothing else is done with the failed
         * job here.
         */
        public void handle(JobProcessor processor, Job job, Throwable t) {
            // use logger of the enclosing class
            log.error(t, t);
        }
    }

}
