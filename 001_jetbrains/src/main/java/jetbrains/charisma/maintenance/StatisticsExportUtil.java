/*
 * Quotes one CSV field and returns the same writer for chaining: the value He said "hi" is written
 * as "He said ""hi""".
 */
package jetbrains.charisma.maintenance;

import java.io.PrintWriter;

/**
 * Writes values of the statistics CSV exports.
 */
public class StatisticsExportUtil {

  private StatisticsExportUtil() {
  }

  /**
   * Writes the value in double quotes, doubling any quote inside it; null is written as "".
   */
  public static PrintWriter appendQuoted(PrintWriter pw, String value) {
    pw.append('"');
    if (value != null) {
      pw.append(value.replace("\"", "\"\""));
    }
    return pw.append('"');
  }
}
