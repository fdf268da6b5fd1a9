// Stand-in for the entity store library: a job that releases a latch when it runs; lets a caller wait until all earlier jobs ran.
package jetbrains.exodus.core.execution;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class LatchJob extends Job {
  private final CountDownLatch latch = new CountDownLatch(1);

  protected LatchJob() {
  }

  public void release() {
    latch.countDown();
  }

  public boolean await(long timeout) throws InterruptedException {
    return latch.await(timeout, TimeUnit.MILLISECONDS);
  }

  protected void execute() throws Throwable {
    release();
  }
}
