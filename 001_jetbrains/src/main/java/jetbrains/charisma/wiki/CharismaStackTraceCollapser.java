/*
 * Writes the HTML for a stack-trace block that the reader can expand or collapse. Both public
 * methods write the same sequence into the shared builder context: four fixed fragments, with the
 * trimmed head text, the localized hint and the rendered body placed between them. The expanded
 * and collapsed variants differ only in which elements carry wiki-hidden, in the toggle's
 * wiki-minus class and in the outer wrapper class. The constructor resolves the hint once, so
 * every block written by one instance carries the same title text.
 */
package jetbrains.charisma.wiki;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CharismaStackTraceCollapser {
  private TBaseBuilderContext builderContext;
  /**
   * The fragments are appended in index order, with the head text, the title and the body between
   * them; index 0 opens the div and index 3 closes it, so the tags balance only when all four are
   * written. In this form the title and ellipsis are hidden and the body pre is shown.
   */
  private static String expandedMarkup[] = {"<div><span class=\"wiki-plus wiki-minus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span><pre class=\"wiki-exception-title wiki-hidden\">", "</pre><span class=\"wiki-hellip wiki-hidden\">&hellip;</span><pre class=\"wiki-exception\" title=\"", "\">", "</pre></div>"};
  /**
   * Mirror of the expanded form: the title and ellipsis show, the body pre is hidden, and the
   * outer div gets wiki-exception-wrapper.
   */
  private static String collapsedMarkup[] = {"<div class=\"wiki-exception-wrapper\"><span class=\"wiki-plus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span><pre class=\"wiki-exception-title\">", "</pre><span class=\"wiki-hellip\">&hellip;</span><pre class=\"wiki-exception wiki-hidden\" title=\"", "\">", "</pre></div>"};
  private String title;

  public CharismaStackTraceCollapser(TBaseBuilderContext builderContext) {
    this.builderContext = builderContext;
    // Formats two key-stroke presentations, both rendered as for Windows with Internet Explorer
    // whatever the viewer uses, plus one description, into one message. The message goes through
    // BaseHtmlStringUtil.html because it lands inside a double-quoted title attribute.
    this.title = BaseHtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaStackTraceCollapser.{shortcut}_or_{shortcut}_{description}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getPresentation(UserOS.WINDOWS, UserBrowser.INTERNET_EXPLORER), ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions").getPresentation(UserOS.WINDOWS, UserBrowser.INTERNET_EXPLORER), ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getDescription()));
  }

  public void appendExpandedExceptionMarkup(IWikiProcessor head, IWikiProcessor body) {
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.expandedMarkup[0]);
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      // The head is rendered to a string and trimmed, so leading and trailing whitespace does not
      // show inside the pre; a null rendering passes through as null.
      builderContext.append(trim_98e70a_a0a0b0b0a(head.processSafe()));
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.expandedMarkup[1]);
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(this.title);
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.expandedMarkup[2]);
    }
    // The body streams straight into the same builder context instead of into a string, so its
    // output lands between fragments 2 and 3.
    body.processSafe(this.builderContext);
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.expandedMarkup[3]);
    }
  }

  public void appendCollapsedExceptionMarkup(IWikiProcessor head, IWikiProcessor body) {
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.collapsedMarkup[0]);
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(trim_98e70a_a0a0b0b0b(head.processSafe()));
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.collapsedMarkup[1]);
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(this.title);
    }
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.collapsedMarkup[2]);
    }
    body.processSafe(this.builderContext);
    {
      TBaseBuilderContext builderContext = this.builderContext;
      builderContext.append(CharismaStackTraceCollapser.collapsedMarkup[3]);
    }
  }

  /**
   * Null-tolerant trim: null stays null, otherwise String.trim applies, e.g. "  at Foo\n" becomes
   * "at Foo".
   */
  public static String trim_98e70a_a0a0b0b0a(String str) {
    return (str == null ? null : str.trim());
  }

  public static String trim_98e70a_a0a0b0b0b(String str) {
    return (str == null ? null : str.trim());
  }
}
