/*
 * Singleton factory for the HTML attribute matching processors: clean strips carriage returns from
 * the input, which is then handed to the generated markup or remove-markup processor's create
 * method. Its help list is built empty, so it contributes no help entries.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class HtmlAttributeMatcher implements WikiProcessor {
  private static List<WikiBlockHelp> HELP = null;
  private static boolean HELP_READY = false;
  private static HtmlAttributeMatcher INSTANCE = null;

  private HtmlAttributeMatcher() {
  }

  /**
   * Two passes drop every '\r': the first counts the survivors to size the array, the second
   * copies them. "x\r\r" gives "x", and null gives null.
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
    {
      int s = 0;
      {
        int i = 0;
        String s1 = arg;
        for (; i < s1.length(); i++) {
          char c = s1.charAt(i);
          s += (c == '\r' ? 0 : 1);
        }
      }
      char[] ar = new char[s];
      s = 0;
      {
        int i = 0;
        String s1 = arg;
        for (; i < s1.length(); i++) {
          char c = s1.charAt(i);
          if (c != '\r') {
            ar[s++] = c;
          }
        }
      }
      return new String(ar);
    }
  }

  public IWikiProcessor createProcessor(String arg) {
    String s = clean(arg);
    HtmlAttributeMatcherMarkup result = HtmlAttributeMatcherMarkup.create(s);
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String arg) {
    String s = clean(arg);
    HtmlAttributeMatcherRemoveMarkup result = HtmlAttributeMatcherRemoveMarkup.create(s);
    return result;
  }

  public List<WikiBlockHelp> getHelp() {
    if (!HELP_READY) {
      // Checked again under the lock so a waiting thread does not replace a list that another
      // thread just published.
      synchronized (this) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          HELP_READY = true;
        }
      }
    }

    return HELP;
  }

  public static HtmlAttributeMatcher getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new HtmlAttributeMatcher();
    }
    return INSTANCE;
  }

  /**
   * Joins with '\n' between arguments only, with no trailing newline.
   */
  private static String concat(String... strings) {
    StringBuilder sb = new StringBuilder();
    {
      int i = 0;
      String[] strings_ = strings;
      for (; i < strings_.length; i++) {
        String s = strings_[i];
        sb.append(s);
        if (i < strings_.length - 1) {
          sb.append('\n');
        }
      }
    }
    return sb.toString();
  }
}
