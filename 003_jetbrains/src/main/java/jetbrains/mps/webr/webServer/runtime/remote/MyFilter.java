/*
 * Adds a log4j filter to the root logger's CONSOLE appender that records the name of every logger
 * whose events reach it and drops events from denied loggers. The starting denied set is read from
 * a file written by DeniedLoggersUtil.save, which is deleted after reading; later the whole set
 * can be replaced. Both sets are guarded by the MyFilter instance's monitor, because logging
 * threads and the management thread use them together.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class MyFilter {
  /**
   * Insertion-ordered, so getActiveLoggers lists loggers in the order they first logged.
   */
  private Set<String> activeLoggers = SetSequence.fromSet(new LinkedHashSet<String>());
  private Set<String> deniedLoggers = SetSequence.fromSet(new HashSet<String>());
  private MyFilter.WrappedFilter wrappedFilter = new MyFilter.WrappedFilter(this);

  public MyFilter(String deniedLoggersFile) {
    if (deniedLoggersFile != null && deniedLoggersFile.length() > 0) {
      try {
        // A file that can't be read leaves the denied set empty, since the exception is ignored.
        Set<String> deniedLoggers = DeniedLoggersUtil.loadAndDelete(deniedLoggersFile);
        this.deniedLoggers.addAll(deniedLoggers);
      } catch (IOException ignore) {

      }
    }
  }

  public Set<String> getActiveLoggers() {
    synchronized (this) {
      // Returns a snapshot taken under the lock, so the caller can iterate it while logging goes
      // on.
      return SetSequence.fromSetWithValues(new LinkedHashSet<String>(), activeLoggers);
    }
  }

  public void setDeniedLoggers(Set<String> loggers) {
    synchronized (this) {
      // Keeps the caller's set object itself, replacing the whole denied set at once.
      deniedLoggers = loggers;
    }
  }

  public static MyFilter createLogFilter(String deniedLoggersFile) {
    Logger logger = LogManager.getRootLogger();
    final Appender appender = logger.getAppender("CONSOLE");
    if (appender != null) {
      final MyFilter filter = new MyFilter(deniedLoggersFile);
      appender.addFilter(filter.wrappedFilter);
      return filter;
    }

    // Without a CONSOLE appender nothing is installed.
    return null;
  }

  private static class WrappedFilter extends Filter {
    private MyFilter parent;

    public WrappedFilter(MyFilter parent) {
      this.parent = parent;
    }

    @Override
    public int decide(LoggingEvent loggingEvent) {
      String loggerName = loggingEvent.categoryName;
      synchronized (parent) {
        parent.activeLoggers.add(loggerName);
      }
      synchronized (parent) {
        boolean denied = parent.deniedLoggers.contains(loggerName);
        // DENY drops the event; NEUTRAL lets later filters and the appender decide.
        return denied ? DENY : NEUTRAL;
      }
    }
  }
}
