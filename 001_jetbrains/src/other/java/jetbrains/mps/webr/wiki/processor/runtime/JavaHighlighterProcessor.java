/*
 * Factory for Java-highlighter processors: each create method drops carriage returns from the
 * text, then passes it to the matching Markup or RemoveMarkup class's create. One shared instance
 * comes from getInstance. getHelp builds a one-entry help list on first use. The entry reuses the
 * TextColorer message keys, so its description and color example match the text-colorer help and
 * are localized each time they are invoked.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class JavaHighlighterProcessor implements WikiProcessor {

  private JavaHighlighterProcessor() {}

  /**
   * Sizes the array by counting characters other than '\r', then copies them in order. "int
   * a;\r\n" has 8 characters and becomes "int a;\n" with 7; null yields null.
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
    JavaHighlighterProcessorMarkup result = JavaHighlighterProcessorMarkup.create(clean(s));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    JavaHighlighterProcessorRemoveMarkup result = JavaHighlighterProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  private static List<WikiBlockHelp> HELP = null;
  private static boolean HELP_READY = false;

  /**
   * The list is filled inside the lock before HELP_READY is set, so calls after the first return
   * the same list without locking.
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
                                    // The example wraps a named color and a hex color in
                                    // {color:...} tags, each closed by a bare {color}.
                                    return JavaHighlighterProcessor.concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green") + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color") + "{color}");
                                  }
                              }, true));
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  private static JavaHighlighterProcessor INSTANCE = null;

  /**
   * Creates the shared instance on the first call and returns that same object afterwards.
   */
  public static JavaHighlighterProcessor getInstance() {
    if(INSTANCE == null) {
      INSTANCE = new JavaHighlighterProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins the arguments with '\n' between them. Three arguments "a","b","c" give "a\nb\nc"; one
   * argument is returned unchanged.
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
