/*
 * A timer that can be started with a period and stopped later.
 */
package jetbrains.charisma.smartui.watchFolder;

import org.joda.time.Period;

public interface TimerControlledObject {
  void start(Period period);

  void stop();
}
