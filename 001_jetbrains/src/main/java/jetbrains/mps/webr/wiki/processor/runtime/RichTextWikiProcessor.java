/*
 * Supplies the rich-text wiki format. It removes carriage returns from incoming text and hands the
 * result either to a markup parser or to a parser that strips markup. It also builds a list of
 * help entries, each pairing a localized description with a sample snippet of the syntax. The
 * single instance comes from getInstance. The help list lives in static fields, is filled on the
 * first request behind a flag and a lock, and is then returned to every caller, while the private
 * concat helper joins sample lines with newlines.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RichTextWikiProcessor implements WikiProcessor {

  /**
   * Shared by every instance; stays null until getHelp first builds it.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Becomes true only as the last step of building the list, after every entry has been added.
   */
  private static boolean HELP_READY = false;
  /**
   * Created by the first getInstance call and reused by every later one.
   */
  private static RichTextWikiProcessor INSTANCE;

  /**
   * Private so that instances are obtained only through getInstance.
   */
  private RichTextWikiProcessor() {
  }

  /**
   * Works in two passes: the first counts the characters that are not '\r', and the second copies
   * them in order. For example, "a\r\nb\r" (length 5) counts 3 and yields "a\nb", so CRLF becomes
   * '\n' and a lone CR is dropped entirely. A null input returns null and an empty input returns
   * an empty string.
   */
  public String clean(String sText) {
    if (sText == null) {
      return null;
    }

    int size = 0;
    for (int n = 0; n < sText.length(); ++ n) {
      size += (sText.charAt(n) == '\r' ? 0 : 1);
    }

    // The array is sized exactly from the count, so the copy loop fills it completely with no
    // unused slots.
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
    // The text is cleaned first so the markup parser sees only '\n' line breaks; a null input
    // reaches create as null.
    RichTextWikiProcessorMarkup result = RichTextWikiProcessorMarkup.create(clean(sText));
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String sText) {
    // Uses the same cleaning as createProcessor, so both parsers receive identical line endings.
    RichTextWikiProcessorRemoveMarkup result = RichTextWikiProcessorRemoveMarkup.create(clean(sText));
    return result;
  }

  /**
   * Builds the help list lazily. The unlocked check skips the lock once the list is ready. The
   * repeated check inside the lock stops a thread that waited on the same lock from building the
   * list a second time.
   */
  public List<WikiBlockHelp> getHelp() {
    if (!(RichTextWikiProcessor.HELP_READY)) {
      synchronized (this) {
        if (!(RichTextWikiProcessor.HELP_READY)) {
          // Each entry below pairs two suppliers: the first returns the localized description and
          // the second the sample markup. Both fetch the localizer bean each time they run, so the
          // text is resolved when invoked, not when the list is built.
          RichTextWikiProcessor.HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A single argument passes through concat unchanged, because separators go only
              // between values; the sample wraps a named colour and a hex value in color tags.
              return RichTextWikiProcessor.concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green") + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color") + "{color}");
            }
          }, true));
          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The header level is passed to localizedMsg as a message argument along with the
              // key.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header", 4);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Level 4 uses four '=' on each side, and each lower level drops one, down to a
              // single '=' for level 1; every header sample ends with CRLF.
              return RichTextWikiProcessor.concat("====" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header_sample", 4) + "====\r\n");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header", 3);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("===" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header_sample", 3) + "===\r\n");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header", 2);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("==" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header_sample", 2) + "==\r\n");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header", 1);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("=" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header_sample", 1) + "=\r\n");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Five quotes combine the three-quote bold marker and the two-quote italic marker
              // shown in the next two entries.
              return RichTextWikiProcessor.concat("'''''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic_sample") + "'''''");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("'''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_sample") + "'''");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic_sample") + "''");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Strike");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("--" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.deleted") + "--");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Line_break");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Three values give a three-line sample: concat("first", "-----", "second") yields
              // "first\n-----\nsecond", with the dashes alone on the middle line.
              return RichTextWikiProcessor.concat(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.first_line"), "-----", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.second_line"));
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Adds_text_on_mouseover");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The visible text and its mouseover text are separated by '|' inside a pair of '~~'
              // markers.
              return RichTextWikiProcessor.concat("~~" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text") + "|" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text_on_mouseover") + "~~");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("+" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline_sample") + "+");
            }
          }, true));

          ListSequence.fromList(RichTextWikiProcessor.HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return RichTextWikiProcessor.concat("*" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a_sample") + "*");
            }
          }, true));

          // Reached only by a lock holder that still found the flag false; later calls return the
          // stored list without taking the lock.
          RichTextWikiProcessor.HELP_READY = true;
        }
      }
    }
    // Returns the same list object on every call, so any change a caller makes to it is seen by
    // all later callers.
    return RichTextWikiProcessor.HELP;
  }

  /**
   * Creates the instance on the first call and returns the stored one after that.
   */
  public static RichTextWikiProcessor getInstance() {
    if (RichTextWikiProcessor.INSTANCE == null) {
      RichTextWikiProcessor.INSTANCE = new RichTextWikiProcessor();
    }
    return RichTextWikiProcessor.INSTANCE;
  }

  /**
   * Joins the values with '\n' between them and none after the last. For example, ("a", "b") gives
   * "a\nb", a single value returns itself, and no values give an empty string.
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
