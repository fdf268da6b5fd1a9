/*
 * Extends the issue-link wiki markup with [query:...] links, stack-trace rendering, and
 * per-instance settings set through chained setters that return this. inlineExtension tries its
 * own query rule first and then falls back to the inherited rules. Because isGlobalLinks is
 * overridden, the inherited issue and attachment links also become global for workflow text. clone
 * and copySettings carry every setting over to a new processor built from other text.
 */
package jetbrains.charisma.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.StackProcessorUniversalMarkup;
import jetbrains.mps.webr.wiki.processor.runtime.StackProcessorUniversalRemoveMarkup;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.url.UrlUtil;

/**
 * The program's wiki: issue links, [query:...] links to a search, stack traces collapsed or
 * expanded after the user's profile, pictures and {html} attributes filtered for the issue.
 */
public class CharismaWikiProcessorMarkup extends IssueLinkProcessorMarkup {
  /**
   * Matches "[query:", then one or more characters other than "]" or a line break, then "]". For
   * "[query: #Unresolved ]", group 1 is " #Unresolved ".
   */
  private static final Pattern QUERY = Pattern.compile("\\[query:([^\\]\\n]+)\\]");
  protected AttributeManufacture attrFilter;
  protected boolean exceptionsExpanded;
  protected boolean mobile;
  protected boolean noJS;
  protected boolean fromWorkflow;

  protected CharismaWikiProcessorMarkup(String input) {
    super(input);
  }

  public CharismaWikiProcessorMarkup setIssueLinkissue(Entity issue) {
    super.setIssueLinkissue(issue);
    return this;
  }

  public CharismaWikiProcessorMarkup setIssueLinkuseGlobalLinks(boolean useGlobalLinks) {
    super.setIssueLinkuseGlobalLinks(useGlobalLinks);
    return this;
  }

  public CharismaWikiProcessorMarkup setLivePreviewMode(boolean mode) {
    super.setLivePreviewMode(mode);
    return this;
  }

  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_attrFilter(AttributeManufacture attrFilter) {
    this.attrFilter = attrFilter;
    return this;
  }

  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_exceptionsExpanded(boolean exceptionsExpanded) {
    this.exceptionsExpanded = exceptionsExpanded;
    return this;
  }

  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_mobile(boolean mobile) {
    this.mobile = mobile;
    return this;
  }

  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_noJS(boolean noJS) {
    this.noJS = noJS;
    return this;
  }

  public CharismaWikiProcessorMarkup setJavaStacktraceCustomnoJS(boolean noJS) {
    return setCharismaWikiProcessor_noJS(noJS);
  }

  /**
   * Text written by a workflow is rendered outside a request, so its links are global.
   */
  public CharismaWikiProcessorMarkup setCharismaWikiProcessor_fromWorkflow(boolean fromWorkflow) {
    this.fromWorkflow = fromWorkflow;
    return this;
  }

  protected boolean isGlobalLinks() {
    return useGlobalLinks || fromWorkflow;
  }

  protected boolean isMobile() {
    return mobile;
  }

  protected AttributeManufacture getAttributeManufacture() {
    return attrFilter;
  }

  protected int inlineExtension(String s, int at) {
    Matcher m;
    // lookingAt on a region that starts at this position only matches a query beginning exactly
    // here, not one further along the string.
    if (s.charAt(at) == '[' && (m = QUERY.matcher(s).region(at, s.length())).lookingAt()) {
      // The trimmed query becomes the q parameter of the "Issues" template URI, and the link text
      // is the escaped query, so "[query: #Unresolved ]" shows "#Unresolved".
      String query = m.group(1).trim();
      String url = UrlUtil.getHtmlTemplateUri("Issues", "", new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
      link(isGlobalLinks() ? UrlUtil.tryPrependBaseUrl(url) : url, escape(query));
      // Returns the end of the match, so the whole bracket is consumed.
      return m.end();
    }
    return super.inlineExtension(s, at);
  }

  /**
   * A stack trace: without script (mails, workflow text) as it is, else its first line with the
   * rest collapsed or expanded.
   */
  protected void appendStackTrace(String trace) {
    int lineEnd = trace.indexOf('\n');
    // The remove-markup check comes first, so plain-text output ignores noJS and
    // exceptionsExpanded.
    if (isRemoveMarkup()) {
      StackProcessorUniversalRemoveMarkup.create(trace).processSafe(builderContext);
      return;
    }
    // A trace with no line break has no body to fold, so it is rendered in one piece.
    if (noJS || lineEnd < 0) {
      StackProcessorUniversalMarkup.create(trace).processSafe(builderContext);
      return;
    }
    // For "Exception: x\n\tat a.b()", the head is "Exception: x" and the body is "\tat a.b()"; the
    // line break itself is dropped.
    IWikiProcessor head = StackProcessorUniversalMarkup.create(trace.substring(0, lineEnd));
    IWikiProcessor body = StackProcessorUniversalMarkup.create(trace.substring(lineEnd + 1));
    if (exceptionsExpanded) {
      new CharismaStackTraceCollapser(builderContext).appendExpandedExceptionMarkup(head, body);
    } else {
      new CharismaStackTraceCollapser(builderContext).appendCollapsedExceptionMarkup(head, body);
    }
  }

  /**
   * Generic in T so that a subclass's clone gets its own type back from create and still returns
   * it with all settings copied.
   */
  protected <T extends CharismaWikiProcessorMarkup> T copySettings(T result) {
    result.setLivePreviewMode(livePreviewMode);
    result.setIssueLinkissue(issue).setIssueLinkuseGlobalLinks(useGlobalLinks).setCharismaWikiProcessor_attrFilter(attrFilter).setCharismaWikiProcessor_exceptionsExpanded(exceptionsExpanded).setCharismaWikiProcessor_mobile(mobile).setCharismaWikiProcessor_noJS(noJS).setCharismaWikiProcessor_fromWorkflow(fromWorkflow);
    return result;
  }

  /**
   * create is static, so this call binds to CharismaWikiProcessorMarkup.create. Subclasses
   * override clone so that their clones keep their own type.
   */
  public IWikiProcessor clone(String text) {
    return copySettings(create(text));
  }

  public static CharismaWikiProcessorMarkup create(String text) {
    return new CharismaWikiProcessorMarkup(text);
  }
}
