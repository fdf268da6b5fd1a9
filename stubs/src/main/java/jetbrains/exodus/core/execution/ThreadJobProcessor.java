// Stand-in for the entity store library: a processor with one thread of its own; jobs run by time, then priority, then order queued.
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import jetbrains.exodus.core.dataStructures.Priority;

public class ThreadJobProcessor implements JobProcessor {
  private static long seqCounter;

  private String name;
  private final TreeSet<Entry> queue = new TreeSet<Entry>();
  private Thread thread;
  private volatile boolean finished;
  private volatile Job currentJob;
  private JobProcessorExceptionHandler exceptionHandler;

  public ThreadJobProcessor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    if (thread != null) {
      thread.setName(name);
    }
  }

  public synchronized void start() {
    if (thread != null || finished) {
      return;
    }
    thread = new Thread(new Runnable() {
      public void run() {
        loop();
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  public void finish() {
    Thread t;
    synchronized (this) {
      finished = true;
      queue.clear();
      notifyAll();
      t = thread;
    }
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join(10000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public boolean isFinished() {
    return finished;
  }

  public boolean isCurrentThread() {
    return thread == Thread.currentThread();
  }

  public boolean isDispatcherThread() {
    return isCurrentThread();
  }

  public Thread getThread() {
    return thread;
  }

  public boolean queue(Job job) {
    return queue(job, Priority.normal);
  }

  public synchronized boolean queue(Job job, Priority priority) {
    if (finished) {
      return false;
    }
    for (Entry e : queue) {
      if (e.time == 0 && e.job.equals(job)) {
        return false;
      }
    }
    if (job.getProcessor() == null) {
      job.setProcessor(this);
    }
    queue.add(new Entry(job, priority, 0));
    notifyAll();
    return true;
  }

  /**
   * Queues the job to run at the given time; an equal timed job still waiting is replaced and
   * returned.
   */
  public synchronized Job queueAt(Job job, long millis) {
    if (finished) {
      return null;
    }
    Job old = null;
    for (Iterator<Entry> it = queue.iterator(); it.hasNext();) {
      Entry e = it.next();
      if (e.time != 0 && e.job.equals(job)) {
        old = e.job;
        it.remove();
        break;
      }
    }
    if (job.getProcessor() == null) {
      job.setProcessor(this);
    }
    queue.add(new Entry(job, Priority.normal, Math.max(1, millis)));
    notifyAll();
    return old;
  }

  public Job queueIn(Job job, long millis) {
    return queueAt(job, System.currentTimeMillis() + millis);
  }

  public void waitForJobs(long spinTimeout) {
    while (!finished) {
      synchronized (this) {
        if (currentJob == null && !hasDueJobs()) {
          return;
        }
      }
      try {
        Thread.sleep(spinTimeout);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  public boolean waitForLatchJob(LatchJob job, long timeout) {
    return waitForLatchJob(job, timeout, Priority.lowest);
  }

  public boolean waitForLatchJob(LatchJob job, long timeout, Priority priority) {
    if (!(queue(job, priority))) {
      return false;
    }
    try {
      return job.await(timeout);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private boolean hasDueJobs() {
    return !queue.isEmpty() && queue.first().time <= System.currentTimeMillis();
  }

  public Job getCurrentJob() {
    return currentJob;
  }

  /**
   * Jobs queued to run as soon as possible, in running order.
   */
  public List<Job> getPendingJobs() {
    return pending(false);
  }

  /**
   * Jobs queued with queueAt/queueIn still waiting, in running order.
   */
  public List<Job> getPendingTimedJobs() {
    return pending(true);
  }

  private synchronized List<Job> pending(boolean timed) {
    List<Job> result = new ArrayList<Job>();
    for (Entry e : queue) {
      if ((e.time != 0) == timed) {
        result.add(e.job);
      }
    }
    return result;
  }

  public int pendingJobs() {
    return pending(false).size();
  }

  public int pendingTimedJobs() {
    return pending(true).size();
  }

  public JobProcessorExceptionHandler getExceptionHandler() {
    return exceptionHandler;
  }

  public void setExceptionHandler(JobProcessorExceptionHandler handler) {
    this.exceptionHandler = handler;
  }

  private void loop() {
    while (true) {
      Job job;
      synchronized (this) {
        while (!finished && !hasDueJobs()) {
          try {
            if (queue.isEmpty()) {
              wait();
            } else {
              wait(Math.max(1, queue.first().time - System.currentTimeMillis()));
            }
          } catch (InterruptedException e) {
            return;
          }
        }
        if (finished) {
          return;
        }
        job = queue.pollFirst().job;
        currentJob = job;
      }
      try {
        job.run(exceptionHandler, Thread.currentThread());
      } finally {
        currentJob = null;
      }
    }
  }

  public String toString() {
    return name;
  }

  private static final class Entry implements Comparable<Entry> {
    private final Job job;
    private final Priority priority;
    private final long time;
    private final long seq;

    private Entry(Job job, Priority priority, long time) {
      this.job = job;
      this.priority = priority;
      this.time = time;
      synchronized (Entry.class) {
        this.seq = seqCounter++;
      }
    }

    public int compareTo(Entry o) {
      if (time != o.time) {
        return time < o.time ? -1 : 1;
      }
      int p = o.priority.compareTo(priority);
      if (p != 0) {
        return p;
      }
      return seq < o.seq ? -1 : (seq == o.seq ? 0 : 1);
    }
  }
}
