/*
 * Singleton factory for the Java highlighting wiki syntax: clean strips carriage returns, then the
 * text goes to the generated markup or remove-markup processor's create method. getHelp builds a
 * one-entry help list once per class. The entry reuses the text-color description and the {color}
 * example, both produced from localizer messages when invoked.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class JavaHighlighterProcessor implements WikiProcessor {
  private static List<WikiBlockHelp> HELP = null;
  private static boolean HELP_READY = false;
  private static JavaHighlighterProcessor INSTANCE = null;

  private JavaHighlighterProcessor() {
  }

  /**
   * The first loop counts characters other than '\r' to size the array, and the second copies
   * them. "int a;\r\n" yields "int a;\n", and null yields null.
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
    JavaHighlighterProcessorMarkup result = JavaHighlighterProcessorMarkup.create(s);
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String arg) {
    String s = clean(arg);
    JavaHighlighterProcessorRemoveMarkup result = JavaHighlighterProcessorRemoveMarkup.create(s);
    return result;
  }

  public List<WikiBlockHelp> getHelp() {
    if (!HELP_READY) {
      // Re-checks HELP_READY after taking the lock, so only the first thread to get in builds the
      // list.
      synchronized (this) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The message lookup happens inside invoke, so the localizer bean is fetched each
              // time the help text is asked for, not when the list is built.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB", new Object[0]);
            }
          }
          , new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The example reads as {color:green}...{color} and {color:#E6E6FA}...{color},
              // showing a color keyword and a hex value.
              return JavaHighlighterProcessor.concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green", new Object[0]) + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and", new Object[0]) + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color", new Object[0]) + "{color}");
            }
          }
          , true));
          HELP_READY = true;
        }
      }
    }

    return HELP;
  }

  public static JavaHighlighterProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new JavaHighlighterProcessor();
    }
    return INSTANCE;
  }

  /**
   * The '\n' separator goes between arguments only; a single argument is returned as is.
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
