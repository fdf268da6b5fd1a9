/*
 * One job object and one scheduler thread carry every run. Setting a start time cancels any
 * pending run and schedules job.execute() after the computed delay. Methods that touch the
 * schedule are synchronized on the service, and job.isRunning() blocks rescheduling during a run.
 * The status shows the pending start time while a run waits, and otherwise whatever the job
 * reports.
 */
package jetbrains.youtrack.ring.sync;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the synchronization of users with Hub (SyncUsersWithRingJob) once, at a start time chosen
 * in the Ring settings (bean "ringSyncService").
 */
public class RingUserSyncService {
  protected static Log log = LogFactory.getLog(RingUserSyncService.class);

  private final SyncUsersWithRingJob job = new SyncUsersWithRingJob();
  /**
   * A single thread means scheduled runs never overlap. Daemon status means a pending run does not
   * keep the JVM alive.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "Hub users synchronization");
      thread.setDaemon(true);
      return thread;
    }
  });
  private ScheduledFuture<?> scheduled;
  private long scheduledTime;

  public RingUserSyncService() {
  }

  /**
   * Replaces a start time not yet reached; a null or past time starts at once. Ignored while a
   * synchronization runs.
   */
  public synchronized void setSynchronizationStartTime(Long startTime) {
    if (!(canChangeStartTime())) {
      return;
    }
    if (scheduled != null) {
      // Passing false does not interrupt a run that has already begun.
      scheduled.cancel(false);
    }
    long now = System.currentTimeMillis();
    // For example, with now=1000, a startTime of 500 or null gives a delay of 0, and a startTime
    // of 5000 gives a delay of 4000 ms.
    scheduledTime = (startTime == null || startTime < now ? now : startTime);
    scheduled = executor.schedule(new Runnable() {
      public void run() {
        try {
          job.execute();
        } catch (Throwable e) {
          if (log.isErrorEnabled()) {
            log.error("Synchronization of users with Hub failed", e);
          }
        }
      }
    }, scheduledTime - now, TimeUnit.MILLISECONDS);
  }

  public boolean canChangeStartTime() {
    return !(job.isRunning());
  }

  public synchronized String getSyncStatus() {
    // Once the future is done (finished or cancelled), or while the job runs, the job's own status
    // is shown instead.
    if (!(job.isRunning()) && scheduled != null && !(scheduled.isDone())) {
      return "Synchronization scheduled at " + new Date(scheduledTime);
    }
    return job.getStatus();
  }
}
