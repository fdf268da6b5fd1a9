/*
 * Factory for HTML-text processors: each create method removes carriage returns from the text,
 * then passes it to the matching Markup or RemoveMarkup class's create. One shared instance comes
 * from getInstance. getHelp builds a one-entry help list on first use. Its description is
 * localized and its example comes from WikiUtil's sample HTML, both fetched each time they are
 * invoked.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class HtmlTextWikiProcessor implements WikiProcessor {

  private HtmlTextWikiProcessor() {}

  /**
   * The first pass counts characters other than '\r' to size the array, and the second copies
   * them. "p\r\nq\r\n" gives "p\nq\n", length 4; null yields null.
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
    HtmlTextWikiProcessorMarkup result = HtmlTextWikiProcessorMarkup.create(clean(s));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    HtmlTextWikiProcessorRemoveMarkup result = HtmlTextWikiProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  private static List<WikiBlockHelp> HELP = null;
  private static boolean HELP_READY = false;

  /**
   * The help list is built once under the instance lock; HELP_READY turns true only after the
   * entry is added.
   */
  public List<WikiBlockHelp> getHelp() {
    if(!HELP_READY) {
      synchronized (this) {
        if(!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HtmlText.Subset_of_HTML");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The example is whatever WikiUtil.getSampleHtml returns, passed through concat,
              // which puts '\n' between the parts.
              return HtmlTextWikiProcessor.concat(WikiUtil.getSampleHtml());
            }
          }, true));
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  private static HtmlTextWikiProcessor INSTANCE = null;

  /**
   * Creates the shared instance on the first call and returns that object afterwards.
   */
  public static HtmlTextWikiProcessor getInstance() {
    if(INSTANCE == null) {
      INSTANCE = new HtmlTextWikiProcessor();
    }
    return INSTANCE;
  }

  /**
   * Puts '\n' between neighbouring strings and none after the last; one string comes back as it
   * is.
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
