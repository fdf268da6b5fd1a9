// Stand-in for the entity store library: shared named single-thread processors.
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadJobProcessorPool {
  private static final Map<String, ThreadJobProcessor> PROCESSORS = new LinkedHashMap<String, ThreadJobProcessor>();

  private ThreadJobProcessorPool() {
  }

  public static synchronized ThreadJobProcessor getOrCreateJobProcessor(String processorName) {
    ThreadJobProcessor result = PROCESSORS.get(processorName);
    if (result == null || result.isFinished()) {
      result = new ThreadJobProcessor(processorName);
      PROCESSORS.put(processorName, result);
    }
    return result;
  }

  public static synchronized Collection<ThreadJobProcessor> getProcessors() {
    return new ArrayList<ThreadJobProcessor>(PROCESSORS.values());
  }
}
