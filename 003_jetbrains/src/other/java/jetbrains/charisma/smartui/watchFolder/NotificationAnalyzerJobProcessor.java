/*
 * Single shared queue for notification analysis jobs, created eagerly when the class loads. It
 * delegates to a pooled thread processor looked up by name, installs the default exception handler
 * and starts before getInstance can return it.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;

public class NotificationAnalyzerJobProcessor extends DelegatingJobProcessor<ThreadJobProcessor> {
  private static NotificationAnalyzerJobProcessor instance = new NotificationAnalyzerJobProcessor();
  private long threadId;

  private NotificationAnalyzerJobProcessor() {
    super(ThreadJobProcessorPool.getOrCreateJobProcessor("NotificationAnalyzerJobProcessor"));
    setExceptionHandler(new DefaultExceptionHandler());
    // Cached at construction, so getId reports the delegate's id.
    threadId = _delegate.getId();
    start();
  }

  public long getId() {
    return this.threadId;
  }

  public static NotificationAnalyzerJobProcessor getInstance() {
    return instance;
  }
}
