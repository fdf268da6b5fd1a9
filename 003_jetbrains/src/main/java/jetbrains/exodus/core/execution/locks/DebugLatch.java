/*
 * Latch that records the name of the thread holding it, for logging and diagnostics.
 */
package jetbrains.exodus.core.execution.locks;

/**
 * A latch that remembers the name of the thread holding it.
 */
class DebugLatch extends ReleaseLatch {
  /**
   * Volatile, so threads other than the owner see the current holder.
   */
  private volatile String ownerName;

  protected void acquired() {
    ownerName = Thread.currentThread().getName();
    if (log.isDebugEnabled()) {
      log.debug("Latch acquired by " + ownerName);
    }
  }

  public void release() {
    // Cleared before the permit is freed, so a new owner's name is never wiped afterwards.
    ownerName = null;
    super.release();
  }

  public String getOwnerName() {
    return ownerName == null ? "<none>" : ownerName;
  }
}
