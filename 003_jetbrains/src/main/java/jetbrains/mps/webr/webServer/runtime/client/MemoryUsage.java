/*
 * Serializable snapshot of JVM memory figures in bytes: the no-argument constructor reads the
 * current Runtime maximum, free and total memory, while the other stores given values.
 */
package jetbrains.mps.webr.webServer.runtime.client;

import java.io.Serializable;

public class MemoryUsage implements Serializable {
  /**
   * Bytes per megabyte, for converting the byte counts.
   */
  public static int MEGABYTE = 1024 * 1024;

  private long max;
  private long free;
  private long total;

  public MemoryUsage() {
    Runtime runtime = Runtime.getRuntime();
    this.max = runtime.maxMemory();
    this.free = runtime.freeMemory();
    this.total = runtime.totalMemory();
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
