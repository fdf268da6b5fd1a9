/*
 * Supplies a wiki processor that removes carriage returns from the text and then passes it to
 * StackProcessorUniversalMarkup or StackProcessorUniversalRemoveMarkup. The single instance is
 * obtained through getInstance. The help list is created once, behind a flag and a lock, but no
 * entries are ever added to it.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class StackProcessorUniversal implements WikiProcessor {

  private static List<WikiBlockHelp> HELP;
  private static boolean HELP_READY = false;
  private static StackProcessorUniversal INSTANCE;

  private StackProcessorUniversal() {
  }

  /**
   * Drops every '\r' in two passes, first counting the kept characters and then copying them;
   * "x\r\ny" becomes "x\ny", and null returns null.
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
    StackProcessorUniversalMarkup result = StackProcessorUniversalMarkup.create(clean(sText));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String sText) {
    StackProcessorUniversalRemoveMarkup result = StackProcessorUniversalRemoveMarkup.create(clean(sText));
    return result;
  }

  /**
   * Adds nothing to the list, so callers receive the same list object, which this code never
   * fills.
   */
  public List<WikiBlockHelp> getHelp() {
    if (!(StackProcessorUniversal.HELP_READY)) {
      synchronized (this) {
        if (!(StackProcessorUniversal.HELP_READY)) {
          StackProcessorUniversal.HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());

          StackProcessorUniversal.HELP_READY = true;
        }
      }
    }
    return StackProcessorUniversal.HELP;
  }

  public static StackProcessorUniversal getInstance() {
    if (StackProcessorUniversal.INSTANCE == null) {
      StackProcessorUniversal.INSTANCE = new StackProcessorUniversal();
    }
    return StackProcessorUniversal.INSTANCE;
  }

  /**
   * Joins the values with '\n' between them and none after the last; no values give an empty
   * string.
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
