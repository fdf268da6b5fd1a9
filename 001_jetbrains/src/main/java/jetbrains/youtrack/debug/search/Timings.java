/*
 * Collects named intervals between successive checkpoint calls, measured with System.nanoTime from
 * construction onward, and sums or formats them.
 */
package jetbrains.youtrack.debug.search;

import java.util.LinkedHashMap;
import java.util.Map;

public class Timings {
  Map<String, Long> data = new LinkedHashMap<String, Long>();
  private long lastEncounter = System.nanoTime();

  public Timings() {
  }

  public void checkpoint(String title) {
    long nextEncounter = System.nanoTime();
    // A repeated title overwrites its earlier interval, which getTotal then no longer counts.
    data.put(title, nextEncounter - lastEncounter);
    lastEncounter = nextEncounter;
  }

  public long getTotal() {
    long total = 0;
    for (Long value : data.values()) {
      total+= value;
    }
    return total;
  }

  public String formatNanos(long nanos) {
    // Converts nanoseconds to milliseconds with two decimals in the default locale, e.g. 1234567
    // gives "1.23".
    return String.format("%.2f", (double) nanos / 1000000.0);
  }
}
