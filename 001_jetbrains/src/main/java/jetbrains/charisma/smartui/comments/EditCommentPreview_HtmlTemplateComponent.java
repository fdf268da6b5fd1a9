/*
 * Renders a live preview of a comment being edited inside a div whose id is registered as the
 * refresh target. When a "commentText" parameter is present, the text goes through the wiki
 * processor, and issue links and attributes are resolved against the "issue" parameter. When the
 * text is absent, the div is rendered empty so later refreshes can still replace it. The two
 * shortest constructors fix the template name to "EditCommentPreview".
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Preview of a comment being edited: its "commentText" rendered as wiki markup in the context of
 * "issue". The editor puts the new text into the parameters and refreshes it.
 */
public class EditCommentPreview_HtmlTemplateComponent extends TemplateComponent {

  public EditCommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditCommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditCommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditCommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditCommentPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditCommentPreview", templateParameters);
  }

  public EditCommentPreview_HtmlTemplateComponent() {
    super(null, null, "EditCommentPreview");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh id and the id attribute below are both derived from the labeled input name
    // "commentPreview", so the refreshed element is this div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentPreview"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview"))));
    builderContext.append("\"");
    // The wiki and text classes style the preview like rendered comment text.
    builderContext.append(" class=\"wiki text comment-preview\"");
    builderContext.append(">");
    // The null check skips wiki processing entirely, which leaves an empty div instead of passing
    // null to the processor.
    if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText") != null) {
      // A processor is created for the text, then given the issue for link resolution and an
      // attribute filter built for the same issue. processSafe then writes through the builder
      // context and returns the markup that is appended here.
      builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText")))).setIssueLinkissue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))).processSafe(builderContext));
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
