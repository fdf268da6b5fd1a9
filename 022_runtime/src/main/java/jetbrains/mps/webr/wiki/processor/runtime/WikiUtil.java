/*
 * Helpers for wiki rendering: static sample texts for help pages, a localized help text about code
 * blocks, and a browser-dependent line break. An instance method writes collapsible cut markup
 * into the builder context given at construction.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class WikiUtil {
  private static final String SAMPLE_STACKTRACE = "java.lang.NullPointerException\n" +
      "\tat com.SomeClass.someMethod(SomeClass.java:20)\n" +
      "\tat com.SomeClass.someMethod2(SomeClass.java:10)";

  /**
   * Three pieces are written around a cut: the first before the title, the second between the
   * title and the hidden body, and the third after the body. appendCutMarkup depends on this
   * order.
   */
  private static String[] cutMarkup = new String[] {"<span class=\"wiki-plus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span><span class=\"wiki-cut-title\">", "</span><span class=\"wiki-hellip\">&hellip;</span><span class=\"wiki-hidden\">", "</span>"};

  /**
   * Sample wiki input with three code blocks: one in the brace form with lang=hs, and two fenced
   * blocks, one naming a language and one not.
   */
  public static final String codeHelpSample1 = "{code lang=hs}\n" +
      "-- Point-free style\n" +
      "fib :: Integer -> Integer\n" +
      "fib = (fibs !!)\n" +
      "       where fibs = 0 : scanl (+) 1 fibs\n" +
      " \n" +
      "-- Explicit\n" +
      "fib :: Integer -> Integer\n" +
      "fib n = fibs !! n\n" +
      "        where fibs = 0 : scanl (+) 1 fibs\n" +
      "{code}\n\n" +
      "```css\n" +
      ".wikicode {\n" +
      "  background-color: #f9f9f9;\n" +
      "  border: 1px dashed  #2f6fab;\n" +
      "  color: black;\n" +
      "  line-height: 140%;\n" +
      "  padding: 5px 10px;\n" +
      "  overflow-x: auto;\n" +
      "}\n" +
      "```\n\n" +
      "```\n" +
      "input.translate(string.maketrans(\"ATGC\", \"TACG\"))[::-1]\n" +
      "```";

  /**
   * Sample of the code block form that passes lang and title after a colon, separated by a pipe.
   */
  public static final String codeHelpSample2 = "{code:lang=scala|title=Code}object HelloWorld {\n" +
      "  def main(args: Array[String]) {\n" +
      "    println(\"Hello, world!\")\n" +
      "  }\n" +
      "}{code}";

  public static final String PLAIN_TEXT = "text";
  /**
   * The sink that appendCutMarkup writes to. It is fixed for the life of the instance.
   */
  private TBaseBuilderContext builderContext;

  public WikiUtil(TBaseBuilderContext builderContext) {
    this.builderContext = builderContext;
  }


  /**
   * head is appended as given, with no escaping. body goes through a copy of processor made by
   * clone(body), which receives the same builder context between the second and third pieces.
   */
  public void appendCutMarkup(String head, String body, IWikiProcessor processor) {
    builderContext.append(cutMarkup[0]);
    builderContext.append(head);
    builderContext.append(cutMarkup[1]);
    processor.clone(body).processSafe(builderContext);
    builderContext.append(cutMarkup[2]);
  }

  public static String getSampleStackTrace() {
    return SAMPLE_STACKTRACE;
  }

  public static String newLine() {
    // The browser reported by UserAgentUtil picks the separator: UserBrowser.INTERNET_EXPLORER
    // gets a CR LF pair, and every other browser gets an HTML line break tag.
    return UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER? "\r\n" : "<br/>";
  }

  /**
   * The lang placeholder arguments are already HTML-escaped (&lt;, &gt;). The list of extra
   * languages is fixed text and is not localized.
   */
  public static String getCodeHelpText() {
    // Returns the localized heading and two line breaks, then a small-font div. The div holds the
    // default-language note, the usage message with its two HTML arguments, the extra-languages
    // label and the fixed language list.
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("WikiUtil.Code_highlighter") + "<br/><br/><div style=\"font-size: x-small;\">" +
        ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("WikiUtil.By_default_code_highlighter_supports_C_C_C#_Java_JavaScript_Perl_Python_Ruby_and_SH_languages") +
        ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("WikiUtil.To_enable_highlighting_for_additional_languages_use", " <em>'lang=&lt;langname&gt;'</em> ", " <em>code</em> ") +
        ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("WikiUtil.Supported_additional_languages") +
        "apollo (AGC/AEA Assembly Language), css, hs (Haskell), lisp, lua, ml, scala, sql, vb, vhdl, wiki, yaml, tex, xq, tcl, proto, pascal, "+ "n (Nemerle), mumps, matlab, llvm, erlang, dart, clj (Clojure), basic, kt (Kotlin)" + "</div>";
  }

  /**
   * Builds a fixed HTML snippet: a bordered div with a linked heading and a localized tagline in
   * bold italics.
   */
  public static String getSampleHtml() {
    StringBuilder b = new StringBuilder();
    b.append("<div style=\"border-left: #0066cc solid 2px; padding-left: 6px\">\n");
    b.append("    <a href=\"http://www.jetbrains.com/youtrack/\" target=\"blank\"><h4 style=\"margin:5px\">").append("YouTrack").append("</h4></a>\n");
    b.append("    <b><i>").append(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("WikiUtil.Agile_Issue_Project_Tracker")).append("</i></b>\n");
    b.append("</div>");
    return b.toString();
  }

}
