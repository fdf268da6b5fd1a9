/*
 * Supplies a wiki processor that removes carriage returns from the text and then hands it to
 * StackTraceProcessorJavaMarkup or StackTraceProcessorJavaRemoveMarkup. The single instance comes
 * from getInstance. The help list is created once, behind a flag and a lock, and this code adds no
 * entries to it.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class StackTraceProcessorJava implements WikiProcessor {

  private static List<WikiBlockHelp> HELP;
  private static boolean HELP_READY = false;
  private static StackTraceProcessorJava INSTANCE;

  private StackTraceProcessorJava() {
  }

  /**
   * Keeps every character except '\r', sizing the output array from a first counting pass; "p\rq"
   * becomes "pq", and null stays null.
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
    StackTraceProcessorJavaMarkup result = StackTraceProcessorJavaMarkup.create(clean(sText));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String sText) {
    StackTraceProcessorJavaRemoveMarkup result = StackTraceProcessorJavaRemoveMarkup.create(clean(sText));
    return result;
  }

  /**
   * The list stays empty here, and the same object is returned on every call.
   */
  public List<WikiBlockHelp> getHelp() {
    if (!(StackTraceProcessorJava.HELP_READY)) {
      synchronized (this) {
        if (!(StackTraceProcessorJava.HELP_READY)) {
          StackTraceProcessorJava.HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());

          StackTraceProcessorJava.HELP_READY = true;
        }
      }
    }
    return StackTraceProcessorJava.HELP;
  }

  public static StackTraceProcessorJava getInstance() {
    if (StackTraceProcessorJava.INSTANCE == null) {
      StackTraceProcessorJava.INSTANCE = new StackTraceProcessorJava();
    }
    return StackTraceProcessorJava.INSTANCE;
  }

  /**
   * Puts '\n' between consecutive values only; ("a", "b", "c") gives "a\nb\nc".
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
