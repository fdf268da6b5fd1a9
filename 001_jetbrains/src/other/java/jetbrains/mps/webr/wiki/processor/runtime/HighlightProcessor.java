/*
 * Factory for highlight processors: each create method strips carriage returns from the text, then
 * hands it to the matching Markup or RemoveMarkup class's create. One shared instance comes from
 * getInstance. getHelp builds a one-entry help list on first use, and its description and example
 * ask the localizer bean for their text each time they are invoked.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class HighlightProcessor implements WikiProcessor {

  private HighlightProcessor() {}

  /**
   * Two passes: the first counts non-'\r' characters to size the array exactly, the second copies
   * them. For "a\r\nb" the count is 3 and the result is "a\nb"; null yields null.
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
    HighlightProcessorMarkup result = HighlightProcessorMarkup.create(clean(s));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    HighlightProcessorRemoveMarkup result = HighlightProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  private static List<WikiBlockHelp> HELP = null;
  private static boolean HELP_READY = false;

  /**
   * Double-checked setup under the instance lock; HELP_READY is set only after the entry has been
   * added, so later calls skip the block and return the same list.
   */
  public List<WikiBlockHelp> getHelp() {
    if(!HELP_READY) {
      synchronized (this) {
        if(!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
                                public String invoke() {
                                    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB");
                                  }
                              }, new _FunctionTypes._return_P0_E0<String>() {
                                public String invoke() {
                                    // The example shows a named color and a hex color, each span
                                    // closed by a bare {color} tag.
                                    return HighlightProcessor.concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green") + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color") + "{color}");
                                  }
                              }, true));
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  private static HighlightProcessor INSTANCE = null;

  /**
   * Creates the shared instance on the first call and returns that same object afterwards.
   */
  public static HighlightProcessor getInstance() {
    if(INSTANCE == null) {
      INSTANCE = new HighlightProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins the arguments with '\n' between them and none after the last. A single argument, as in
   * getHelp, comes back unchanged, and no arguments give "".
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
