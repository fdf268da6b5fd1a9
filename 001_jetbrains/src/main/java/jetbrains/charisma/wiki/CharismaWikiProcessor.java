/*
 * Provides wiki markup processors and a localized cheat-sheet of markup samples. Both factory
 * methods pass the input through clean before building a processor, so neither markup class
 * receives carriage returns; only the rendering processor is also told to wrap its output in a
 * div. getHelp builds a static list of WikiBlockHelp entries on its first call and returns that
 * same list afterwards. Each entry pairs a caption supplier with a sample supplier plus a boolean
 * flag, and multi-line samples are joined by concat. The private constructor means the only
 * instance comes from getInstance.
 */
package jetbrains.charisma.wiki;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiBlockHelp;
import jetbrains.mps.webr.wiki.processor.runtime.WikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiUtil;

/**
 * Holds no instance fields; all shared state lives in the static help list, its ready flag and the
 * single instance.
 */
public class CharismaWikiProcessor implements WikiProcessor {

  /**
   * Private, so getInstance is the only way to obtain a processor object.
   */
  private CharismaWikiProcessor() {
  }

  // Returns the text with all carriage returns removed.
  public String clean(String arg) {
    // A null input gives null back instead of throwing, so the factory methods pass null straight
    // through to the markup classes' create methods.
    if (arg == null) {
      return null;
    }
    // The first pass counts the characters that are not '\r' so the output array can be sized
    // exactly. For "a\r\nb" the length is 4 and s ends at 3.
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += (arg.charAt(i) == '\r' ? 0 : 1);
    }
    // The array is sized to the kept count, so the second pass never needs to grow it or trim it.
    char[] ar = new char[s];
    // s is reset and reused as the write index. Each kept character is stored at s, and then s is
    // incremented. "a\r\nb" becomes "a\nb", text without '\r' comes back as an equal copy, and
    // text made only of '\r' gives an empty string.
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != '\r') {
        ar[s++] = arg.charAt(i);
      }
    }
    return new String(ar);
  }

  @Override
  public IWikiProcessor createProcessor(String s) {
    // Cleaning first turns CRLF line endings into plain LF before the markup is parsed.
    CharismaWikiProcessorMarkup result = CharismaWikiProcessorMarkup.create(clean(s));
    // Only the rendering processor gets div wrapping; the remove-markup processor below is
    // returned exactly as created.
    result.setWrapWithDiv(true);
    return result;
  }

  @Override
  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    // The same cleaning is applied here, so stripped text sees the same line structure that
    // rendering would.
    CharismaWikiProcessorRemoveMarkup result = CharismaWikiProcessorRemoveMarkup.create(clean(s));
    return result;
  }


  /**
   * Static and built at most once by getHelp, then returned to every caller; the order of the add
   * calls below is the order of the list.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Becomes true only at the very end of the build, after every entry has been added.
   */
  private static boolean HELP_READY;

  @Override
  public List<WikiBlockHelp> getHelp() {
    // The outer check skips locking once the list is ready. The inner check, made under the lock,
    // stops a second thread that also saw false from adding every entry again.
    if (!HELP_READY) {
      synchronized (this) {
        if (!HELP_READY) {
          // A fresh ArrayList is wrapped through ListSequence and assigned before any entries are
          // added.
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          // The captions and samples are lambdas, so the localizer bean is fetched and the message
          // resolved each time a supplier runs, not once while the list is built.
          HELP.add(new WikiBlockHelp(() -> {
               Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
               return localizer.localizedMsg("Quoting.Reply_quotation");
             }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // The three arguments fill the message's placeholders with ">", "\n>" and "\n" to form
            // quoted lines, and the reply text is appended. With a single argument, concat returns
            // its input unchanged.
            return CharismaWikiProcessor.concat(localizer.localizedMsg("Quoting.{0}Text_to{1}reply_on{2}", ">", "\n>", "\n") + localizer.localizedMsg("Quoting.Your_reply"));
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("Quoting.Monospace_text");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // The localized word sits between a pair of {monospace} tags.
            return CharismaWikiProcessor.concat("{monospace}" + localizer.localizedMsg("Quoting.test") + "{monospace}");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("Quoting.Monospace_text2");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // A second monospace form uses double braces around the localized word.
            return CharismaWikiProcessor.concat("{{" + localizer.localizedMsg("Quoting.text") + "}}");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("Quoting.Text_without_wiki_formatting");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // Inside {noformat}, the bold markers and the bracketed link are meant to appear
            // literally rather than be formatted.
            return CharismaWikiProcessor.concat("{noformat}*" + localizer.localizedMsg("Quoting.link") + "* [http://www.ya.ru]{noformat}");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("Quoting.Collapsible_block");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // The {cut} opening tag carries the localized heading, and the localized body follows
            // before the closing {cut}.
            return CharismaWikiProcessor.concat("{cut " + localizer.localizedMsg("Quoting.Head_of_block") + "} " + localizer.localizedMsg("Quoting.Internal_block") + "{cut}");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("HtmlText.HtmlTextCaller");
          }, () -> {
            // Unlike most samples, this one uses no localizer: the HTML comes from WikiUtil and
            // sits on its own line between the {html} tags.
            return CharismaWikiProcessor.concat("{html}\n" + WikiUtil.getSampleHtml() + "\n{html}");
          }, true));

          // The caption is localized, but the sample is a fixed Scala snippet that shows the lang
          // and title parameters separated by '|'.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("HighlightCaller.Code_markup_with_parameters");
          }, () -> CharismaWikiProcessor.concat("{code:lang=scala|title=Code}object HelloWorld {\n" +
            "  def main(args: Array[String]) {\n" +
            "    println(\"Hello, world!\")\n" +
            "  }\n" +
            "}{code}"), true));

          // The only entry that passes false as the third argument. Its caption comes from
          // WikiUtil rather than the localizer, and its sample shows three code-block forms: a
          // {code lang=...} block, a fenced block with a language, and a fenced block without one.
          HELP.add(new WikiBlockHelp(() -> WikiUtil.getCodeHelpText(), () -> CharismaWikiProcessor.concat("{code lang=hs}\n" +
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
            "```"), false));

          // The sample shows inline code twice, with single and then double backticks, one form
          // per line.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("HighlightCaller.Inline-code_highlighter");
          }, () -> CharismaWikiProcessor.concat("`char[] buffer = new char[256];`\n" +
            "``char[] buffer = new char[256];``"), true));

          // The sample shows both colour styles that the caption key names: a keyword colour and a
          // '#'-prefixed hex colour.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return CharismaWikiProcessor.concat("{color:green}" + localizer.localizedMsg("TextColorer.green") + "{color} " + localizer.localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + localizer.localizedMsg("TextColorer.another_color") + "{color}");
          }, true));

          // Double bars mark the header row and single bars mark the data row.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("Table.Tables");
          }, () -> CharismaWikiProcessor.concat("||a||b||\n" +
            "|a|b|"), true));

          // The caption is the simple name of Exception, so it is not localized; the sample stack
          // trace comes from WikiUtil.
          HELP.add(new WikiBlockHelp(() -> Exception.class.getSimpleName(), () -> CharismaWikiProcessor.concat(WikiUtil.getSampleStackTrace()), true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("Lists.Lists");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // Each argument becomes one line: a '*' bullet list, a '#' numbered list, then nested
            // items whose prefixes combine markers such as "*#" and "*#-".
            return CharismaWikiProcessor.concat("* " + localizer.localizedMsg("Lists.first"), "* " + localizer.localizedMsg("Lists.second"), "* " + localizer.localizedMsg("Lists.third"), "# " + localizer.localizedMsg("Lists.first1"), "# " + localizer.localizedMsg("Lists.second1"), "# " + localizer.localizedMsg("Lists.third1"), "* " + localizer.localizedMsg("Lists.first2"), "*# " + localizer.localizedMsg("Lists.second2"), "*#- " + localizer.localizedMsg("Lists.second3") + " I", "*#- " + localizer.localizedMsg("Lists.second4") + " II", "*# " + localizer.localizedMsg("Lists.third2"));
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // An alias is given after the URL, separated by a space.
            return localizer.localizedMsg("Links.External_link_with_alias");
          }, () -> CharismaWikiProcessor.concat("[http://acme.example Acme Software]"), true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // The alias comes first here and is separated from the URL by '|'.
            return localizer.localizedMsg("Links.External_link_with_alias_");
          }, () -> CharismaWikiProcessor.concat("[Acme Software|http://acme.example]"), true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // Three forms of the same link are given as separate arguments, so each appears on its
            // own line: bare, in brackets and in angle brackets.
            return localizer.localizedMsg("Links.External_link");
          }, () -> CharismaWikiProcessor.concat("http://acme.example", "[http://acme.example]", "<http://acme.example>"), true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // An address in angle brackets.
            return localizer.localizedMsg("Links.Email_address");
          }, () -> CharismaWikiProcessor.concat("<no_reply@acme.example>"), true));

          // Each header entry passes its level as a message argument, and the sample wraps the
          // text in that many '=' on each side. Entries run from level 4 down to level 1.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Level_4_header", 4);
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // The sample string itself ends in "\r\n"; concat adds nothing after a single
            // argument, so that ending is kept in the sample.
            return CharismaWikiProcessor.concat("====" + localizer.localizedMsg("RichText.Level_4_header_sample", 4) + "====\r\n");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Level_3_header", 3);
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return CharismaWikiProcessor.concat("===" + localizer.localizedMsg("RichText.Level_3_header_sample", 3) + "===\r\n");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Level_2_header", 2);
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return CharismaWikiProcessor.concat("==" + localizer.localizedMsg("RichText.Level_2_header_sample", 2) + "==\r\n");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Level_1_header", 1);
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return CharismaWikiProcessor.concat("=" + localizer.localizedMsg("RichText.Level_1_header_sample", 1) + "=\r\n");
          }, true));

          // Five apostrophes on each side give bold italic, against three for bold and two for
          // italic in the next two entries.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Bold_italic");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return CharismaWikiProcessor.concat("'''''" + localizer.localizedMsg("RichText.Bold_italic_sample") + "'''''");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Bold");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return CharismaWikiProcessor.concat("'''" + localizer.localizedMsg("RichText.Bold_sample") + "'''");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Italic");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return CharismaWikiProcessor.concat("''" + localizer.localizedMsg("RichText.Italic_sample") + "''");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Strike");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // Double hyphens on each side mark struck-through text.
            return CharismaWikiProcessor.concat("--" + localizer.localizedMsg("RichText.deleted") + "--");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Line_break");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // Three arguments give three lines, with "-----" alone on the middle line between the
            // two localized lines.
            return CharismaWikiProcessor.concat(localizer.localizedMsg("RichText.first_line"), "-----", localizer.localizedMsg("RichText.second_line"));
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Adds_text_on_mouseover");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // The visible text and the mouseover text are separated by '|' inside a pair of "~~"
            // markers.
            return CharismaWikiProcessor.concat("~~" + localizer.localizedMsg("RichText.Text") + "|" + localizer.localizedMsg("RichText.Text_on_mouseover") + "~~");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Underline");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // Plus signs on each side mark underlined text.
            return CharismaWikiProcessor.concat("+" + localizer.localizedMsg("RichText.Underline_sample") + "+");
          }, true));

          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("RichText.Bold_a");
          }, () -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            // A single asterisk on each side is a second bold form besides the apostrophe one.
            return CharismaWikiProcessor.concat("*" + localizer.localizedMsg("RichText.Bold_a_sample") + "*");
          }, true));

          // The sample is the id of the first issue that the current user may see. All issues are
          // queried, filtered by applyPermissions for the resident user, and the first is taken.
          // That same query chain is built twice, once to get the IssueImpl wrapper and once to
          // get the entity passed to getId, and it runs again on every call to the supplier.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("IssueLink.Link_to_issue_");
          }, () -> CharismaWikiProcessor.concat(((IssueImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.getFirst(((UserImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())), "Issue")).getId(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.getFirst(((UserImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())))), true));

          // A fixed file name in the attachment link form.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("IssueLink.Link_to_issue_attachment");
          }, () -> CharismaWikiProcessor.concat("[file:attachment.png]"), true));

          // The image sample keeps only what follows the last '/' in the application logo URL and
          // wraps it in '!'. For example, "/static/logo.png" becomes "!logo.png!". With no '/',
          // lastIndexOf gives -1 and the +1 makes substring start at 0, so the whole URL is kept.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("IssueLink.Draw_picture");
          }, () -> CharismaWikiProcessor.concat("!" + ((ApplicationMetaDataImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance((Entity)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData")).substring(((ApplicationMetaDataImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance((Entity)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData")).lastIndexOf('/') + 1) + "!"), true));

          // A fixed login after '@'.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("IssueLink.User_login");
          }, () -> CharismaWikiProcessor.concat("@root"), true));

          // Builds the same issue-id sample as the earlier issue entry, but under a different
          // caption key.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("IssueLink.Link_to_issue");
          }, () -> CharismaWikiProcessor.concat(((IssueImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.getFirst(((UserImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())), "Issue")).getId(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.getFirst(((UserImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())))), true));

          // A fixed query string in brackets after the "query:" prefix.
          HELP.add(new WikiBlockHelp(() -> {
            Localizer localizer = (Localizer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer");
            return localizer.localizedMsg("QueryLink.Link_to_query");
          }, () -> CharismaWikiProcessor.concat("[query:for: me #unresolved]"), true));

          // Set last, so a caller that sees true in the unlocked check finds every entry already
          // added.
          HELP_READY = true;
        }
      }
    }
    // Returns the shared list object itself, not a copy, so the same list comes back on every call
    // once it is built.
    return HELP;
  }


  /**
   * Created lazily by getInstance.
   */
  private static CharismaWikiProcessor INSTANCE;

  public static CharismaWikiProcessor getInstance() {
    // The first call creates the instance, and every later call returns that stored object.
    if (INSTANCE == null) {
      INSTANCE = new CharismaWikiProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins the arguments with '\n' between them and none at the end. ("a", "b", "c") gives
   * "a\nb\nc", one argument is returned as it is, and no arguments give an empty string.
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
