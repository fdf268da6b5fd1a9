/*
 * Supplies wiki processors and the help content for the wiki markup. Input text first goes through
 * clean, which drops carriage returns. It then goes either to a markup processor that is told to
 * wrap its output in a div, or to a processor that removes markup. getHelp builds a list of
 * WikiBlockHelp entries only once; each entry pairs a function that returns a localized label with
 * one that returns a markup sample, and multi-line samples are joined line by line by concat. The
 * help list and the single instance live in static fields shared by every caller. The private
 * constructor leaves getInstance as the way to obtain an instance.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Holds no instance fields, so all state is the static help list and the static instance.
 */
public class WebrWiki implements WikiProcessor {
  /**
   * Help entries in insertion order; null until the first getHelp call fills it, and getHelp
   * returns it only once HELP_READY has been set.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Volatile guard for the double-checked build in getHelp: it is written true only after all
   * entries are added, so a thread that reads true also sees the filled HELP list without taking
   * the lock.
   */
  private static volatile boolean HELP_READY;

  /**
   * Created on the first getInstance call and reused by later ones.
   */
  private static WebrWiki INSTANCE;


  /**
   * Private, so instances come only from getInstance.
   */
  private WebrWiki() {
  }

  // Removes every carriage return from the text
  public String clean(String arg) {
    // A null argument is returned as null instead of failing on length().
    if (arg == null) {
      return null;
    }
    // The first pass counts the characters that are not '\r' so the output array can be sized
    // exactly; for example, "a\r\nb" (length 4) gives s = 3.
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += (arg.charAt(i) == '\r') ? 0 : 1;
    }
    char[] ar = new char[s];
    // s is reused as the write position for the second pass.
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != '\r') {
        // Kept characters are copied in order, so "a\r\nb" becomes "a\nb"; text with no '\r'
        // yields an equal string, and text made only of '\r' yields an empty one.
        ar[s++] = arg.charAt(i);
      }
    }
    return new String(ar);
  }

  @Override
  public IWikiProcessor createProcessor(final String s) {
    // Carriage returns are removed before the text reaches WebrWikiMarkup.create, so the processor
    // gets only '\n' line ends; a null s is passed on as null.
    WebrWikiMarkup result = WebrWikiMarkup.create(this.clean(s));
    // Only this processor is asked to wrap its output in a div; the remove-markup processor below
    // gets no such setting.
    result.setWrapWithDiv(true);
    return result;
  }

  @Override
  public IWikiProcessor createRemoveMarkupProcessor(final String s) {
    // Same cleaning step as createProcessor, but the result is returned without any further
    // configuration.
    WebrWikiRemoveMarkup result = WebrWikiRemoveMarkup.create(this.clean(s));
    return result;
  }

  @Override
  public List<WikiBlockHelp> getHelp() {
    // Fast path: once the list is built, callers return it without locking.
    if (!HELP_READY) {
      // Class-wide lock, so only one thread builds the list; the second check below stops a thread
      // that waited here from building it again.
      synchronized (WebrWiki.class) {
        if (!HELP_READY) {
          // Each following addElement appends one entry, so callers see the entries in exactly the
          // order written below.
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          // Each entry takes two functions and the toEscape flag; the localizer bean is looked up
          // and queried each time a function is invoked, not while the list is built, so the list
          // itself holds no translated text.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HtmlText.Subset_of_HTML");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The sample body comes from WikiUtil rather than from a localized message.
              return concat(WikiUtil.getSampleHtml());
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Reply_quotation");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The three arguments fill the message's parameters with a quote marker, a newline
              // followed by a marker, and a bare newline. The reply text is joined with +, so no
              // newline goes between the two messages, and concat returns its single argument
              // unchanged.
              return concat(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.{0}Text_to{1}reply_on{2}", ">", "\n>", "\n") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Your_reply"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Monospace_text");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("{monospace}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.test") + "{monospace}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Monospace_text2");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("{{" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.text") + "}}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Text_without_wiki_formatting");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The sample puts other markup, asterisks and a bracketed link, inside the noformat
              // tags.
              return concat("{noformat}*" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.link") + "* [http://www.ya.ru]{noformat}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Collapsible_block");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The head and the body of the block come from two separate messages, with a space
              // after the closing brace of the opening tag.
              return concat("{cut " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Head_of_block") + "} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Internal_block") + "{cut}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Shows both ways of picking a color on one line, a keyword and a #RRGGBB value; the
              // two colored parts are joined by a localized connecting word.
              return concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green") + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color") + "{color}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UniversalStacktraceCaller.Exception");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat(WikiUtil.getSampleStackTrace());
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HighlightCaller.Code_markup_with_parameters");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The sample is built from string literals joined by +, so its embedded '\n'
              // characters form the lines; concat adds none because it gets a single argument.
              return concat("{code:lang=scala|title=Code}object HelloWorld {\n" +
                "  def main(args: Array[String]) {\n" +
                "    println(\"Hello, world!\")\n" +
                "  }\n" +
                "}{code}");
            }
          }, true));
          // This entry's label comes from WikiUtil instead of the localizer, and it is the only
          // entry built with toEscape false; every other entry passes true.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return WikiUtil.getCodeHelpText();
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Shows three block forms in one sample: a {code} tag with a language parameter, a
              // fenced block with a language after the backticks, and a fenced block with none.
              return concat("{code lang=hs}\n" +
                "-- Point-free style\n" +
                "fib :: Integer -> Integer\n" +
                "fib = (fibs !!)\n" +
                "       where fibs = 0 : scanl (+) 1 fibs\n" +
                " \n" +
                "-- Explicit\n" +
                "fib :: Integer -> Integer\n" +
                "fib n = fibs !! n\n" +
                "        where fibs = 0 : scanl (+) 1 fibs\n" +
                "{code}\n" +
                "\n" +
                "```css\n" +
                ".wikicode {\n" +
                "  background-color: #f9f9f9;\n" +
                "  border: 1px dashed  #2f6fab;\n" +
                "  color: black;\n" +
                "  line-height: 140%;\n" +
                "  padding: 5px 10px;\n" +
                "  overflow-x: auto;\n" +
                "}\n" +
                "```\n" +
                "\n" +
                "```\n" +
                "input.translate(string.maketrans(\"ATGC\", \"TACG\"))[::-1]\n" +
                "```");
            }
          }, false));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HighlightCaller.Inline-code_highlighter");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Two lines with the same code, one between single backticks and one between doubled
              // backticks.
              return concat("`char[] buffer = new char[256];`\n" +
                "``char[] buffer = new char[256];``");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Table.Tables");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A header row with doubled pipes above a data row with single pipes.
              return concat("||a||b||\n" +
                "|a|b|");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The level number is also passed as a message argument, as in the three header
              // entries after it, which count down to level 1.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header", 4);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The header samples end with "\r\n"; concat keeps it as given, since with one
              // argument it adds no separator.
              return concat("====" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header_sample", 4) + "====\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header", 3);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("===" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header_sample", 3) + "===\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header", 2);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("==" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header_sample", 2) + "==\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header", 1);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("=" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header_sample", 1) + "=\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Five quotes around the text; the bold and italic entries that follow use three and
              // two.
              return concat("'''''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic_sample") + "'''''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("'''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_sample") + "'''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic_sample") + "''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Strike");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("--" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.deleted") + "--");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Line_break");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Three arguments give three lines: the first-line text, the ----- break and the
              // second-line text.
              return concat(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.first_line"), "-----", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.second_line"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Adds_text_on_mouseover");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Inside the ~~ delimiters, a pipe separates the two localized texts.
              return concat("~~" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text") + "|" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text_on_mouseover") + "~~");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("+" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline_sample") + "+");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A second bold form using single asterisks, next to the triple-quote form above.
              return concat("*" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a_sample") + "*");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.Lists");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Eleven items, one per line: three '*' items, three '#' items, then a '*' item
              // followed by items with the nested prefixes '*#' and '*#-'.
              return concat("* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.first"), "* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second"), "* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.third"), "# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.first1"), "# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second1"), "# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.third1"), "* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.first2"), "*# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second2"), "*#- " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second3") + " I", "*#- " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second4") + " II", "*# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.third2"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.External_link_with_alias");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The alias follows the URL inside the brackets, separated by a space; the next
              // entry shows the pipe-separated form with the alias first.
              return concat("[http://samplecorp.example Sample Corp]");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.External_link_with_alias_");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("[Sample Corp|http://samplecorp.example]");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.External_link");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Three link forms, one per line: a bare URL, one in square brackets and one in
              // angle brackets.
              return concat("http://samplecorp.example", "[http://samplecorp.example]", "<http://samplecorp.example>");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.Email_address");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The address sits in angle brackets, the same delimiters as the last link form
              // above.
              return concat("<no_reply@samplecorp.example>");
            }
          }, true));
          // Set last, after every entry is added; the volatile write publishes the finished list
          // to threads taking the fast path.
          HELP_READY = true;
        }
      }
    }
    // Returns the shared list; every call after the first gets the same object.
    return HELP;
  }

  public static WebrWiki getInstance() {
    // Creates the instance on the first call only; later calls return the stored one.
    if (INSTANCE == null) {
      INSTANCE = new WebrWiki();
    }
    return INSTANCE;
  }

  private static String concat(String... strings) {
    // Joins the arguments with '\n' between them and none after the last: concat("a", "b", "c")
    // gives "a\nb\nc", a single argument comes back unchanged, and no arguments give an empty
    // string.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < strings.length; i++) {
      sb.append(strings[i]);
      if (i < strings.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
