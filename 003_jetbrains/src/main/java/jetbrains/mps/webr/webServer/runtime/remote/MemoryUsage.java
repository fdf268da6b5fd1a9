/*
 * Serializable snapshot of the JVM's max, free and total memory in bytes. The no-argument
 * constructor reads it from Runtime, so a server answering getMemory captures its own heap and
 * sends it to the client.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.Serializable;

public class MemoryUsage implements Serializable {
  private long max;
  private long free;
  private long total;

  public MemoryUsage() {
    Runtime runtime = Runtime.getRuntime();
    max = runtime.maxMemory();
    free = runtime.freeMemory();
    total = runtime.totalMemory();
  }

  public MemoryUsage(long max, long free, long total) {
    this.max = max;
    this.free = free;
    this.total = total;
  }

  public long getMax() {
    return max;
  }

  public long getFree() {
    return free;
  }

  public long getTotal() {
    return total;
  }
}
