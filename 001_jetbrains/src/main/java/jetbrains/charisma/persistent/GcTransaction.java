/*
 * Keeps at most one background thread that holds an open environment transaction until it is told
 * to finish. start builds a thread around the environment bean and a semaphore with no permits.
 * stop clears the shared reference and releases the semaphore, which lets the thread abort its
 * transaction and end.
 */
package jetbrains.charisma.persistent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Transaction;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class GcTransaction {
  private final AtomicReference<MyThread> thread = new AtomicReference<MyThread>();

  public boolean start() {
    if (thread.get() == null) {
      final MyThread t = new MyThread((Environment) ServiceLocator.getBean("persistentDataEnvironment"), new Semaphore(0));
      // Only the caller whose compareAndSet wins starts its thread, so concurrent starts launch
      // one thread. A losing caller's thread is dropped unstarted, and that call returns false.
      if (thread.compareAndSet(null, t)) {
        t.start();
        return true;
      }
    }
    return false;
  }

  public boolean stop() {
    final MyThread t = thread.get();
    if (t != null && thread.compareAndSet(t, null)) {
      t.sema.release();
      return true;
    }
    return false;
  }

  private static class MyThread extends Thread {

    private final Semaphore sema;

    private MyThread(final Environment environment, final Semaphore sema) {
      super(new Runnable() {
        public void run() {
          final Transaction txn = environment.beginTransaction();
          try {
            // Blocks until stop releases a permit. The finally block aborts the transaction even
            // when the wait is interrupted.
            sema.acquire();
          } catch (InterruptedException ie) {
            ie.printStackTrace();
          } finally {
            txn.abort();
          }
        }
      }, "Thread with transaction preventing files from being deleted");
      this.sema = sema;
    }
  }

}
