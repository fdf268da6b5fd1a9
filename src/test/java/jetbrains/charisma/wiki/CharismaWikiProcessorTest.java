/*
 * Renders wiki text through CharismaWikiProcessor and compares the output with exact strings.
 * createProcessor gives HTML wrapped in a div of class "wiki text", and
 * createRemoveMarkupProcessor gives plain text. render() runs each call in a transaction as a
 * request does. The attachment and stack-trace tests cast to the markup classes to set options for
 * one render (linked issue, attribute filter, exception expansion), then call processSafe(). The
 * attachment test works in a transient session that it aborts in finally, so the issue and
 * attachment it creates are not kept.
 */
package jetbrains.charisma.wiki;

import java.io.ByteArrayInputStream;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.wiki.processor.runtime.WikiBlockHelp;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Issue descriptions, comments and the wiki help render through the program's wiki processor
 * (CharismaWikiProcessor), inside a transaction as a request does.
 */
public class CharismaWikiProcessorTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  private static String render(final String text, final boolean removeMarkup) {
    // A one-element array lets the anonymous closure hand its result out, since it cannot assign
    // to a local of render().
    final String[] result = new String[1];
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CharismaWikiProcessor processor = CharismaWikiProcessor.getInstance();
        // removeMarkup chooses the text-only processor, and both kinds end with processSafe().
        result[0] = (removeMarkup ? processor.createRemoveMarkupProcessor(text) : processor.createProcessor(text)).processSafe();
      }
    });
    return result[0];
  }

  @Test
  public void descriptionMarkupRendersToHtml() {
    String text = "=Crash on start=\r\n" +
        "Steps with '''bold''' and ''italic'' text:\n" +
        "# open [the site|http://acme.example]\n" +
        "# press {{Run}}\n" +
        "||Build||Result||\n" +
        "|1.0|fails|\n" +
        "> the reply\n" +
        "{code lang=java}int x = 1; // one{code}\n" +
        "see [query:#Unresolved]";
    // The \r\n after the heading is handled like \n, and the query link's # is percent-encoded as
    // %23 in the href but shown as typed in the link text.
    Assert.assertEquals("<div class=\"wiki text\"><h1>Crash on start</h1>Steps with <b>bold</b> and <i>italic</i> text:" +
        "<ol><li>open <a href=\"http://acme.example\">the site</a></li><li>press <tt>Run</tt></li></ol>" +
        "<table class=\"wikitable\"><tr><th>Build</th><th>Result</th></tr><tr><td>1.0</td><td>fails</td></tr></table>" +
        "<blockquote class=\"wikiquote\">the reply</blockquote>" +
        "<pre class=\"wiki code java\"><span class=\"keyword\">int</span> x = <span class=\"number\">1</span>; <span class=\"comment\">// one</span></pre>" +
        "see <a href=\"/issues?q=%23Unresolved\">#Unresolved</a></div>", render(text, false));
    // the text-only form (notifications, the light view) keeps the words and the line breaks
    Assert.assertEquals("Crash on start\nSteps with bold and italic text:\nopen the site\npress Run\nBuild Result\n1.0 fails\nthe reply\n" +
        "int x = 1; // one\nsee #Unresolved", render(text, true));
  }

  @Test
  public void markupAndHtmlFromUsersAreEscaped() {
    // Raw HTML typed as plain text is entity-escaped, and so is a lone &.
    Assert.assertEquals("<div class=\"wiki text\">&lt;script&gt;alert(1)&lt;/script&gt; a &amp; b</div>", render("<script>alert(1)</script> a & b", false));
    // The URL is kept as the href, while the tag typed as link text is escaped.
    Assert.assertEquals("<div class=\"wiki text\"><a href=\"http://acme.example\">&lt;img src=x&gt;</a></div>", render("[http://acme.example <img src=x>]", false));
    // A </pre> inside a code block does not end the block; it is escaped along with the script
    // tag.
    Assert.assertEquals("<div class=\"wiki text\"><pre class=\"wiki code\">&lt;/pre&gt;&lt;script&gt;</pre></div>", render("{code}</pre><script>{code}", false));
    // {html} keeps allowed tags and safe attributes only
    Assert.assertEquals("<div class=\"wiki text\"><b>x</b>&lt;script&gt;bad()&lt;/script&gt;<a>l</a><span title=\"&quot;&gt;\">t</span></div>",
        render("{html}<b onclick=\"evil()\">x</b><script>bad()</script><a href=\" JavaScript:alert(1)\">l</a><span title='\">'>t</span>{html}", false));
  }

  @Test
  public void unfinishedMarkupStaysText() {
    // An unclosed code block and an unclosed ''' mark are output as the literal characters.
    Assert.assertEquals("<div class=\"wiki text\">{code}never closed '''x</div>", render("{code}never closed '''x", false));
    // The closed colour block becomes a span, and the second, unclosed one stays as typed.
    Assert.assertEquals("<div class=\"wiki text\"><span style=\"color: green\">g</span> {color:red}open</div>", render("{color:green}g{color} {color:red}open", false));
    Assert.assertEquals("<div class=\"wiki text\">[no link] *not bold *</div>", render("[no link] *not bold *", false));
    // Null input gives an empty string, without even the wrapping div.
    Assert.assertEquals("", render(null, false));
  }

  /**
   * Text after a closed block on the last line is kept, as it is on any other line.
   */
  @Test
  public void textAfterABlockOnTheLastLineIsKept() {
    Assert.assertEquals("<div class=\"wiki text\"><pre class=\"wiki code\">int x;</pre> then text</div>", render("{code}int x;{code} then text", false));
  }

  /**
   * [file:name] and !name! of a description or comment link and show the issue's attachments.
   */
  @Test
  public void attachmentsOfTheIssueAreLinked() {
    // A transient session is begun here by hand instead of through _Txn, and its entities last
    // only until the abort in finally.
    TransientStoreSession session = DnqUtils.beginTransientSession("wiki");
    try {
      Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
      // The fresh issue gets one attachment, a one-byte PNG named "shot one.png", whose space
      // later tests URL encoding.
      DirectedAssociationSemantics.createToMany(issue, "attachments", IssueAttachmentImpl.constructor(new ByteArrayInputStream(new byte[]{1}), "shot one.png", "UTF-8", "image/png"));
      String text = "[file:shot one.png] !shot one.png! [file:none.png] !none.png!";
      // Each setter returns the processor, so the issue link and the attribute filter are set in a
      // chain before processSafe().
      String html = ((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(text)).setIssueLinkissue(issue).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue)).processSafe();
      // The space becomes %20 in the URL, and the file= value is not fixed, so only the text
      // around it is checked.
      Assert.assertTrue(html, html.startsWith("<div class=\"wiki text\"><a href=\"/_persistent/shot%20one.png?file=") && html.contains(">shot one.png</a> <img src=\"/_persistent/shot%20one.png?file="));
      // References to a name with no attachment stay as literal markup.
      Assert.assertTrue(html, html.endsWith(" alt=\"shot one.png\"/> [file:none.png] !none.png!</div>"));
      // The text-only form replaces a reference it can resolve with the file name, and leaves
      // unknown ones as typed.
      Assert.assertEquals("shot one.png shot one.png [file:none.png] !none.png!", ((CharismaWikiProcessorRemoveMarkup) CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(text)).setIssueLinkissue(issue).processSafe());
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * The wiki help page (/wikiHelpWrapper) shows every sample of the processor's help next to its
   * rendering: none may fail or leave its markup unrendered.
   */
  @Test
  public void helpSamplesRender() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (WikiBlockHelp help : CharismaWikiProcessor.getInstance().getHelp()) {
          String title = help.text.invoke();
          String html = CharismaWikiProcessor.getInstance().createProcessor(help.sample.invoke()).processSafe();
          // A backtick, ''', {code, {color or || left in the output means that sample's markup was
          // not rendered.
          Assert.assertFalse(title + ": " + html, html.contains("`") || html.contains("'''") || html.contains("{code") || html.contains("{color") || html.contains("||"));
        }
      }
    });
    // the help of code blocks names the parameter to use
    String codeHelp = CharismaWikiProcessor.getInstance().getHelp().get(7).text.invoke();
    // The entry at index 7 of the help list must name the lang= parameter, HTML-escaped and inside
    // em.
    Assert.assertTrue(codeHelp, codeHelp.contains("<em>'lang=&lt;langname&gt;'</em>"));
  }

  /**
   * A stack trace in a description shows collapsed or expanded after the user's profile setting.
   */
  @Test
  public void stackTracesCollapseAfterTheProfile() {
    final String trace = "java.lang.NullPointerException\n\tat com.acme.Main.run(Main.java:20)\n\tat com.acme.Main.main(Main.java:10)";
    final String[] html = new String[2];
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The same trace is rendered twice, and only the exceptionsExpanded flag differs between
        // the two renders.
        html[0] = ((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(trace)).setCharismaWikiProcessor_exceptionsExpanded(false).processSafe();
        html[1] = ((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(trace)).setCharismaWikiProcessor_exceptionsExpanded(true).processSafe();
      }
    });
    // When collapsed, the trace's pre carries wiki-hidden, but its frames are still in the HTML.
    Assert.assertTrue(html[0], html[0].contains("<pre class=\"wiki-exception wiki-hidden\"") && html[0].contains("com.acme.Main.run"));
    // When expanded, the toggle shows as minus and no part of the trace is hidden.
    Assert.assertTrue(html[1], html[1].contains("<span class=\"wiki-plus wiki-minus\"") && !(html[1].contains("wiki-exception wiki-hidden")));
  }
}
