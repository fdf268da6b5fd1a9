/*
 * Binary latch built on a one-permit semaphore. Subclasses override acquired() to act after each
 * successful acquire.
 */
package jetbrains.exodus.core.execution.locks;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A latch one thread holds at a time; any thread may release it.
 */
class ReleaseLatch extends Latch {
  /**
   * Fair, so waiting threads get the permit in the order they arrived.
   */
  private final Semaphore semaphore = new Semaphore(1, true);

  public void acquire() throws InterruptedException {
    semaphore.acquire();
    acquired();
  }

  public boolean acquire(long millis) throws InterruptedException {
    // On a timeout it returns false without calling acquired().
    if (!(semaphore.tryAcquire(millis, TimeUnit.MILLISECONDS))) {
      return false;
    }
    acquired();
    return true;
  }

  public void release() {
    semaphore.release();
  }

  /**
   * Runs on the acquiring thread, after the permit is held.
   */
  protected void acquired() {
  }

  public String getOwnerName() {
    return "<unknown>";
  }
}
