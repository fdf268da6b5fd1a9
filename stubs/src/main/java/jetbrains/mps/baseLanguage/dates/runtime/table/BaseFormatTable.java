// Stand-in for the code generator's runtime (not the original library): a table of named date
// formatters; each is built once by the subclass's createFormatter and then reused.
package jetbrains.mps.baseLanguage.dates.runtime.table;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.format.DateTimeFormatter;

public abstract class BaseFormatTable {
  private final Map<String, DateTimeFormatter> formatters = new HashMap<String, DateTimeFormatter>();

  public abstract DateTimeFormatter createFormatter(String formatterName);

  /**
   * Null for a name the table does not know. Composite entries may look up other entries while they
   * are being built, so the formatter is made outside the lock.
   */
  public DateTimeFormatter getFormatter(String formatterName) {
    synchronized (formatters) {
      if (formatters.containsKey(formatterName)) {
        return formatters.get(formatterName);
      }
    }
    DateTimeFormatter formatter = createFormatter(formatterName);
    synchronized (formatters) {
      formatters.put(formatterName, formatter);
    }
    return formatter;
  }
}
