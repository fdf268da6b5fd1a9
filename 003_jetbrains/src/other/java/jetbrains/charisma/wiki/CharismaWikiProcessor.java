/*
 * Supplies wiki text processing as a single shared instance. createProcessor and
 * createRemoveMarkupProcessor strip carriage returns with clean, then hand the text either to a
 * markup renderer, which is set to wrap its output in a div, or to a markup remover. getHelp
 * builds one static list of markup examples the first time it is called and returns that same list
 * afterwards. Each example is a caption plus sample text joined by concat, and two samples are
 * read from persistent data when the list is built.
 */
package jetbrains.charisma.wiki;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiBlockHelp;
import jetbrains.mps.webr.wiki.processor.runtime.WikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CharismaWikiProcessor implements WikiProcessor {
  /**
   * Help entries in display order, shared by every caller once built; stays null until getHelp
   * fills it.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Set only after HELP holds all entries, so an unsynchronized reader that sees true gets the
   * finished list.
   */
  private static boolean HELP_READY = false;
  /**
   * Created on the first getInstance call and returned by every later call.
   */
  private static CharismaWikiProcessor INSTANCE;

  /**
   * Private so instances come only from getInstance.
   */
  private CharismaWikiProcessor() {
  }

  /**
   * Removes every carriage return (char 13) and keeps all other characters in order. For example,
   * "a\r\nb" has length 4 and counts 3 kept characters, so the result is "a\nb". Null input gives
   * null.
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }

    // The first pass counts the kept characters so that the array below is allocated at its exact
    // size.
    int count = 0;
    for (int i = 0; i < arg.length(); i++) {
      count += arg.charAt(i) == 13 ? 0 : 1;
    }

    char[] chars = new char[count];
    // Reused as the write position of the second pass; it ends equal to the count from the first
    // pass.
    count = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != 13) {
        chars[count++] = arg.charAt(i);
      }
    }
    return new String(chars);
  }

  /**
   * Line endings are normalized before rendering, so the markup parser never sees a carriage
   * return.
   */
  public IWikiProcessor createProcessor(String text) {
    CharismaWikiProcessorMarkup result = CharismaWikiProcessorMarkup.create(clean(text));
    result.setWrapWithDiv(true);
    return result;
  }

  /**
   * Uses the same carriage-return cleanup as createProcessor, but the text is stripped of markup
   * instead of rendered.
   */
  public IWikiProcessor createRemoveMarkupProcessor(String text) {
    CharismaWikiProcessorRemoveMarkup result = CharismaWikiProcessorRemoveMarkup.create(clean(text));
    return result;
  }

  /**
   * The help list is built at most once. The outer check skips locking after the list is ready,
   * and the inner check stops a second thread that waited on the lock from building it again.
   * Samples are not passed through clean, so the header samples keep their trailing carriage
   * return. The issue-link sample uses the id of the first issue that the resident user's
   * permissions allow. The picture sample wraps the logo URL's last path segment in "!", so
   * "/img/logo.png" gives "!logo.png!". Because the list is cached, both reflect the data seen on
   * the first call.
   */
  public List<WikiBlockHelp> getHelp() {
    if (!(HELP_READY)) {
      synchronized (this) {
        if (!(HELP_READY)) {
          // A fresh list is assigned before entries are added; HELP_READY is still false, so no
          // caller returns it in this state.
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());

          // reply quotation
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Reply quotation", concat(">Text to\n" + ">reply on\n" + "Your reply"), true));

          // quotation
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Quotation", concat("{quote}\n" + "Text\n" + "{quote}"), true));

          // monospace text
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text", concat("{monospace}monospace and *bold*{monospace}"), true));

          // monospace text wiki markup removed
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Monospace text without wiki formatting", concat("{{monospace and *not bold*}}"), true));

          // no formatting
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Text without wiki formatting ", concat("{noformat}without formatting{noformat}"), true));

          // code highlighting
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(WikiUtil.getCodeHelp(), concat(WikiUtil.getCodeSample()), false));

          // code highlighting
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Code highlighting", concat("{code:lang=scala|title=Code}object HelloWorld {\n" + "  def main(args: Array[String]) {\n" + "    println(\"Hello, world!\")\n" + "  }\n" + "}{code}"), true));

          // table
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Tables", concat("||a||b||\n" + "|a|b|"), true));

          // stacktrace
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Java Exception", concat(WikiUtil.getSampleStackTrace()), true));

          // list
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Lists", concat("* first", "* second", "* third", "# first", "# second", "# third", "* first", "*# second", "*# third"), true));

          // link with alias
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link with alias", concat("1. [Example Corp.|http://company.example]", "2. [http://company.example Example Corp.]"), true));

          // link
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("External link", concat("1. http://company.example", "2. [http://company.example]"), true));

          // level 4 header
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 4 header", concat("====Level 4 header====\r\n"), true));

          // level 3 header
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 3 header", concat("===Level 3 header===\r\n"), true));

          // level 2 header
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 2 header", concat("==Level 2 header==\r\n"), true));

          // level 1 header
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Level 1 header", concat("=Level 1 header=\r\n"), true));

          // bold & italic
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold & italic", concat("'''''Bold & italic'''''"), true));

          // bold
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Bold", concat("'''Bold'''"), true));

          // italic
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Italic", concat("''Italic''"), true));

          // strike
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Strike", concat("--deleted--"), true));

          // line break
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Line break", concat("first line", "-----", "second line"), true));

          // link to the issue
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to issue", concat(((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(new TreeKeepingEntityIterable(null,
            "Issue", new QueryTree.GetAll()), CurrentUserResidence.getResident())), "Issue")).getId(QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(new TreeKeepingEntityIterable(null,
            "Issue", new QueryTree.GetAll()), CurrentUserResidence.getResident())))), true));

          // link to the issue attachment
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to issue attachment", concat("[file:attachment.png]"), true));

          // draw a picture
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Draw picture", concat("!" + (((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ApplicationMetaDataImpl.getInstance(), "ApplicationMetaData")).getLogoUrl(ApplicationMetaDataImpl.getInstance())).substring(
            (((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ApplicationMetaDataImpl.getInstance(), "ApplicationMetaData")).getLogoUrl(ApplicationMetaDataImpl.getInstance())).lastIndexOf('/') + 1) + "!"), true));

          // link to the query
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp("Link to query", concat("[query:for: me #unresolved]"), true));

          // Set last, after every entry has been added.
          HELP_READY = true;
        }
      }
    }
    return HELP;
  }

  /**
   * Returns the shared instance and creates it on first use.
   */
  public static CharismaWikiProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new CharismaWikiProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins the arguments with a single '\n' between neighbours and none at the end. For example,
   * ("a", "b", "c") gives "a\nb\nc", one argument comes back unchanged, and no arguments give an
   * empty string.
   */
  private static String concat(String... strings) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < strings.length; i++) {
      sb.append(strings[i]);
      // The index check leaves out the separator after the last element.
      if (i < strings.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
