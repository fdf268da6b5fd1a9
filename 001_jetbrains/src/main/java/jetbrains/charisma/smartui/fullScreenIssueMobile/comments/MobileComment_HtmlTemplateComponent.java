/*
 * Renders the body of one issue comment for the mobile screen as a span whose content is the
 * comment's wiki text converted to HTML. The component reads "comment" and "issue" from its
 * template parameters. On entry it makes sure an "all" parameter exists. The whole conversion is
 * handed to the wiki processor, which gets the same builder and whose result is appended.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class MobileComment_HtmlTemplateComponent extends TemplateComponent {

  public MobileComment_HtmlTemplateComponent(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    super(null, parent, templateName, templateParameters);
  }

  public MobileComment_HtmlTemplateComponent(TemplateComponent parent, String templateName) {
    super(null, parent, templateName);
  }

  public MobileComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parent, templateName, templateParameters);
  }

  public MobileComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // For standalone use the template name is fixed to "MobileComment".
    super(null, null, "MobileComment", templateParameters);
  }

  public MobileComment_HtmlTemplateComponent() {
    super(null, null, "MobileComment");
  }

  protected void onEnter() {
    // default the "all" parameter to false when it isn't passed
    if (getTemplateParameters().get("all") == null) {
      // Only a null is replaced, so an explicit true or false passed by the caller is kept.
      getTemplateParameters().put("all", false);
    }
  }

  protected void renderTemplate(Map<String, Object> root, TBuilderContext builder) {
    builder.appendIndent();
    builder.append("<span");
    builder.append(" class=\"m-comment\"");
    builder.append(">");
    builder.appendNewLine();
    // Indent goes up for the span's content and back down before the closing tag, which keeps the
    // pair balanced.
    builder.increaseIndent();
    builder.appendIndent();
    // The text comes from the IssueComment wrapper. The processor runs in mobile mode with
    // exception expansion off and resolves issue links against the comment's own "issue" link. Its
    // attribute filter, however, is built from the separate "issue" template parameter, so callers
    // must supply both.
    builder.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment")))).setCharismaWikiProcessor_exceptionsExpanded(false).setCharismaWikiProcessor_mobile(true).setIssueLinkissue(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builder));
    builder.appendNewLine();
    builder.decreaseIndent();
    builder.appendIndent();
    builder.append("</span>");
    builder.appendNewLine();
  }
}
