/*
 * Factory for attribute-matcher processors: each create method strips carriage returns from the
 * text, then calls the matching Markup or RemoveMarkup class's create. One shared instance comes
 * from getInstance. getHelp returns a list that is created empty and gets no entries here.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class HtmlAttributeMatcher implements WikiProcessor {

  private HtmlAttributeMatcher() {}

  /**
   * Counts non-'\r' characters to size the array, then copies them. "x\r\n" becomes "x\n" with
   * length 2; null yields null.
   */
  public String clean(String arg) {
    if(arg == null) {
      return null;
    }
    int s = 0;
    for(int i=0; i<arg.length(); i++) {
      // skip carriage returns
      s+=((arg.charAt(i) == '\r')?0:1);
    }
    char[] ar = new char[s];
    s=0;
    for(int i=0; i<arg.length(); i++) {
      // skip carriage returns
      if(arg.charAt(i) == '\r') {
        continue;
      }
      ar[s++]=arg.charAt(i);
    }
    return new String(ar);
  }

  public IWikiProcessor createProcessor(String s) {
    HtmlAttributeMatcherMarkup result = HtmlAttributeMatcherMarkup.create(clean(s));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    HtmlAttributeMatcherRemoveMarkup result = HtmlAttributeMatcherRemoveMarkup.create(clean(s));
    return result;
  }

  private static List<WikiBlockHelp> HELP = null;
  private static boolean HELP_READY = false;

  /**
   * HELP_READY is checked twice, the second time under the instance lock, and the empty list is
   * built once.
   */
  public List<WikiBlockHelp> getHelp() {
    if(!HELP_READY) {
      synchronized (this) {
        if(!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  private static HtmlAttributeMatcher INSTANCE = null;

  /**
   * Creates the shared instance on the first call and returns it thereafter.
   */
  public static HtmlAttributeMatcher getInstance() {
    if(INSTANCE == null) {
      INSTANCE = new HtmlAttributeMatcher();
    }
    return INSTANCE;
  }

  /**
   * Joins the strings with '\n' between neighbours and no trailing newline.
   */
  private static String concat(String ... strings) {
    StringBuilder sb = new StringBuilder();
    for(int i=0; i<strings.length; i++) {
      sb.append(strings[i]);
      if(i<strings.length-1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
