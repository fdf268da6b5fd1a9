/*
 * Singleton WikiProcessor that removes every '\r' from input text before handing it to the markup
 * processors. It also serves a help list of title and sample pairs, built once on first request
 * and kept in static state. The rendering processor is set to wrap its output in a div; the
 * remove-markup processor is created without that setting.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class WebrWiki implements WikiProcessor {
  private static List<WikiBlockHelp> HELP;
  private static boolean HELP_READY = false;
  private static WebrWiki INSTANCE;

  private WebrWiki() {
  }

  /**
   * Two passes: the first counts the characters that are not '\r' so the array is sized exactly,
   * and the second copies them. Example: "a\r\nb" counts 3 and returns "a\nb". Null returns null,
   * and empty input returns an empty string.
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += (arg.charAt(i) == '\r' ? 0 : 1);
    }
    char[] ar = new char[s];
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != '\r') {
        ar[s++] = arg.charAt(i);
      }
    }
    return new String(ar);
  }

  public IWikiProcessor createProcessor(String s) {
    WebrWikiMarkup result = WebrWikiMarkup.create(clean(s));
    result.setWrapWithDiv(true);
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    WebrWikiRemoveMarkup result = WebrWikiRemoveMarkup.create(clean(s));
    return result;
  }

  /**
   * The list is built under a lock and checked again inside it; HELP_READY is set only after every
   * entry has been added.
   */
  public List<WikiBlockHelp> getHelp() {
    if (!HELP_READY) {
      synchronized (this) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Reply quotation", concat(">Text to\n>reply on\nYour reply"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Quotation", concat("{quote}\nText\n{quote}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text", concat("{monospace}monospace and *bold*{monospace}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text without wiki formatting", concat("{{monospace and *not bold*}}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Text without wiki formatting ", concat("{noformat}without formatting{noformat}"), true));
          // This is the only entry whose title and sample come from WikiUtil and whose toEscape
          // flag is false.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(WikiUtil.getCodeHelp(), concat(WikiUtil.getCodeSample()), false));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Code highlighting", concat("{code:lang=scala|title=Code}object HelloWorld {\n" + "  def main(args: Array[String]) {\n" + "    println(\"Hello, world!\")\n" + "  }\n" + "}{code}"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Tables", concat("||a||b||", "|a|b|"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Java Exception", concat(WikiUtil.getSampleStackTrace()), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Lists", concat("* first", "* second", "* third", "# first", "# second", "# third", "* first", "*# second", "*# third"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link with alias", concat("1. [JetBrains, Inc.|http://jetbrains.com]", "2. [http://jetbrains.com JetBrains, Inc.]"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link", concat("1. http://jetbrains.com", "2. [http://jetbrains.com]"), true));
          // The header samples keep a trailing "\r\n", since help samples never pass through
          // clean.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 4 header", concat("====Level 4 header====\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 3 header", concat("===Level 3 header===\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 2 header", concat("==Level 2 header==\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 1 header", concat("=Level 1 header=\r\n"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold & italic", concat("'''''Bold & italic'''''"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("'''Bold'''"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Italic", concat("''Italic''"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Strike", concat("--deleted--"), true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Line break", concat("first line", "-----", "second line"), true));
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  /**
   * Creates the instance on the first call and returns that same one afterwards.
   */
  public static WebrWiki getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new WebrWiki();
    }
    return INSTANCE;
  }

  /**
   * Joins the strings with '\n' between them and none after the last; for example ("a", "b") gives
   * "a\nb", and no arguments give "".
   */
  private static String concat(String... strings) {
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
