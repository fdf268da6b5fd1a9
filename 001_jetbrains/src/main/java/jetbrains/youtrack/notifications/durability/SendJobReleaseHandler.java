/*
 * Releases a send job, then passes the call on to any handler attached through setMergedHandler,
 * so a chain of handlers is released in order.
 */
package jetbrains.youtrack.notifications.durability;

import org.jetbrains.annotations.NotNull;

public abstract class SendJobReleaseHandler {

  private SendJobReleaseHandler mergedHandler;
  private MergeReleaseMonitor monitor;

  public SendJobReleaseHandler(@NotNull MergeReleaseMonitor monitor) {
    this.monitor = monitor;
    mergedHandler = null;
  }

  public void handle() {
    release();
    if (mergedHandler != null) {
      mergedHandler.handle();
    }
  }

  protected abstract void release();

  public void setMergedHandler(SendJobReleaseHandler parent) {
    mergedHandler = parent;
  }

}
