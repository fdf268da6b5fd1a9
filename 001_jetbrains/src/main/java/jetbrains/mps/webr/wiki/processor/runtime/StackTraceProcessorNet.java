/*
 * Supplies a wiki processor that removes carriage returns from the text and then passes it to
 * StackTraceProcessorNetMarkup or StackTraceProcessorNetRemoveMarkup. The single instance is
 * reached through getInstance. The help list is built once, guarded by a flag and a lock, and
 * never receives entries.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class StackTraceProcessorNet implements WikiProcessor {

  private static List<WikiBlockHelp> HELP;
  private static boolean HELP_READY = false;
  private static StackTraceProcessorNet INSTANCE;

  private StackTraceProcessorNet() {
  }

  /**
   * Counts the characters that are not '\r', allocates exactly that many, then copies them;
   * "m\r\nn" gives "m\nn", and null returns null.
   */
  public String clean(String sText) {
    if (sText == null) {
      return null;
    }

    int size = 0;
    for (int n = 0; n < sText.length(); ++ n) {
      size += (sText.charAt(n) == '\r' ? 0 : 1);
    }

    char[] values = new char[size];
    int j = 0;
    for (int n = 0; n < sText.length(); ++ n) {
      if (sText.charAt(n) != '\r') {
        values[j ++] = sText.charAt(n);
      }
    }
    return new String(values);
  }

  public IWikiProcessor createProcessor(String sText) {
    StackTraceProcessorNetMarkup result = StackTraceProcessorNetMarkup.create(clean(sText));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String sText) {
    StackTraceProcessorNetRemoveMarkup result = StackTraceProcessorNetRemoveMarkup.create(clean(sText));
    return result;
  }

  /**
   * No entries are added, so every caller gets the same list object, which this code never fills.
   */
  public List<WikiBlockHelp> getHelp() {
    if (!(StackTraceProcessorNet.HELP_READY)) {
      synchronized (this) {
        if (!(StackTraceProcessorNet.HELP_READY)) {
          StackTraceProcessorNet.HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());

          StackTraceProcessorNet.HELP_READY = true;
        }
      }
    }
    return StackTraceProcessorNet.HELP;
  }

  public static StackTraceProcessorNet getInstance() {
    if (StackTraceProcessorNet.INSTANCE == null) {
      StackTraceProcessorNet.INSTANCE = new StackTraceProcessorNet();
    }
    return StackTraceProcessorNet.INSTANCE;
  }

  /**
   * Separators go between values only, never after the last; one value returns itself.
   */
  private static String concat(String... sValues) {
    StringBuilder sb = new StringBuilder();
    for (int n = 0; n < sValues.length; ++ n) {
      sb.append(sValues[n]);
      if (n < sValues.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
