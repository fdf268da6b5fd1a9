/*
 * Writes HTML for a comment's RSS entry into the builder context: a paragraph with the author's
 * avatar and name, then the comment text rendered by the wiki processor. The comment is read from
 * the current template component's parameters, and the author and issue come through its
 * associations. Indentation is managed by hand, so each increaseIndent after an opening tag needs
 * a matching decreaseIndent before the closing tag.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the HTML body of one comment's RSS item: the author with avatar, then the wiki-rendered
 * comment text. The "comment" template parameter must hold an IssueComment entity.
 */
public class IssueSingleRssComment_HtmlTemplateComponent extends TemplateComponent {

  public IssueSingleRssComment_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    // Child constructor with no action controller, for use inside a parent template.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSingleRssComment_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with the fixed template name and no parent or controller.
   */
  public IssueSingleRssComment_HtmlTemplateComponent() {
    super(null, null, "IssueSingleRssComment");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Read from the context's current template component rather than from this instance's own
    // fields.
    Entity comment = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment");
    Entity author = AssociationSemantics.<Entity>getToOne(comment, "author");
    // The display name is computed once and reused for alt, title and the visible text.
    String authorName = ((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleNameWithLogin(author);
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The avatar URL is escaped because it sits inside a double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getAvatarUrl(author)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // The image size is fixed at 56 by 59 and passed through the same escaping call as the other
    // attribute values.
    builderContext.append(HtmlStringUtil.html(56));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(59));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(authorName));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(authorName));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The name is escaped again as element text, so markup in a user's name shows as plain text.
    builderContext.append(HtmlStringUtil.html(authorName));
    builderContext.appendNewLine();
    // Decreasing the indent before the closing tag puts "</p>" at the same indent as "<p>".
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The text goes through the wiki processor with noJS set; its output is already markup, so it
    // is not escaped (IssueComment_RssItemTemplate puts it inside CDATA).
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getText(comment))).setCharismaWikiProcessor_noJS(true).setIssueLinkissue(AssociationSemantics.<Entity>getToOne(comment, "issue")).processSafe(builderContext));
    builderContext.appendNewLine();
  }
}
