/*
 * A reentrant lock that stores its owning thread in an atomic reference and takes the lock by
 * compare-and-set from null. lock() tries once and then yields. After that it either loops on
 * yield when there is one processor, or busy-spins between attempts when there are several. A hold
 * count lets the owner lock again, and unlock clears the owner once the count falls to zero. The
 * processor count is shared by all instances and is refreshed through yield calls.
 */
package com.jetbrains.teamsys.core.execution.locks;

import java.util.concurrent.atomic.AtomicReference;

public class SpinWaitLock {
  /**
   * Refreshed at most once per ten seconds by invalidateProcessorCount.
   */
  private static int _processorCount;
  private static long _lastInvalidateTicks = 0L;
  /**
   * Nested holds by the owner; it rises on each successful acquire.
   */
  private int _lockCount;
  private AtomicReference<Thread> _ownerThread = new AtomicReference<Thread>();

  static {
    invalidateProcessorCount();
  }

  public SpinWaitLock() {
  }

  public final void lock() {
    Thread currentThread = Thread.currentThread();
    if (!tryLock(currentThread)) {
      yeild();

      // With one processor, spinning cannot let the owner run, so the loop only yields between
      // attempts.
      if (_processorCount == 1) {
        while (!tryLockByThread(currentThread)) {
          yeild();
        }
      } else {
        if (!tryLockByThread(currentThread)) {
          final int SPIN_WAIT_MAX = 128;
          final int N_TIMES_POLL = 16;
          // The empty loop starts at 16 iterations and grows by 16 after each failed attempt (16,
          // 32, … 128), then stays at 128.
          int spinCount = N_TIMES_POLL;
          do {
            for (int counter = 0; counter < spinCount; counter++) {
            }
            if (tryLockByThread(currentThread)) {
              return;
            }
            if (spinCount < SPIN_WAIT_MAX) {
              spinCount += N_TIMES_POLL;
            }

            yeild();
          }
          while (true);
        }
      }
    }
  }

  public final boolean tryLock() {
    Thread currentThread = Thread.currentThread();
    return tryLock(currentThread);
  }

  public final void unlock() {
    // After two nested locks, the first unlock leaves 1 and the owner stays set. The second unlock
    // clears the owner so another thread's compare-and-set can succeed.
    if (--_lockCount == 0) {
      _ownerThread.set(null);
    }
  }

  public final boolean isHeld() {
    return isHeld(Thread.currentThread());
  }

  public final boolean isHeld(Thread thread) {
    return thread == getOwner();
  }

  public final Thread getOwner() {
    return _ownerThread.get();
  }

  /**
   * A failed compare-and-set still succeeds if the caller already owns the lock, which makes the
   * lock reentrant.
   */
  private boolean tryLock(Thread currentThread) {
    boolean result = tryLockByThread(currentThread);
    if (!result) {
      // can we acquire in reentrant manner?
      result = isHeld(currentThread);
      if (result) {
        ++_lockCount;
      }
    }
    return result;
  }

  /**
   * This is Thread.Yield
   */
  private static void yeild() {
    // The processor count is refreshed here, so it only changes on yield.
    invalidateProcessorCount();
    try {
      // Passing 0 lets the scheduler preempt this thread if any other thread is ready to run.
      Thread.sleep(0);
    } catch (InterruptedException ignore) {
    }
  }

  private boolean tryLockByThread(Thread thread) {
    boolean result = _ownerThread.compareAndSet(null, thread);
    if (result) {
      ++_lockCount;
    }
    return result;
  }

  private static void invalidateProcessorCount() {
    long ticks = System.currentTimeMillis();
    // The refresh happens only when more than 10000 ms have passed since the last one.
    if ((ticks - _lastInvalidateTicks) > 10000L) {
      _lastInvalidateTicks = ticks;
      _processorCount = Runtime.getRuntime().availableProcessors();
    }
  }
}
