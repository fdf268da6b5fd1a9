/*
 * Renders the live preview box for a comment being written: a div whose class gains "hidden" when
 * the text is null or blank, holding that text as converted by the wiki processor. For each render
 * the processor is set up from the "commentText" and "issue" template parameters and from the
 * current user's profile, then writes its output through processSafe. The two static helpers give
 * the trim and empty test, both allowing null, that decide the hidden class.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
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

public class CommentPreview_HtmlTemplateComponent extends TemplateComponent {
  public CommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentPreview", templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent() {
    super(null, null, "CommentPreview");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labelled input name "commentPreview", so a refresh replaces this same
    // div.
    String id = ParameterUtil.getParameterString("id", ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("commentPreview"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, the method returns without writing the div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("commentPreview"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("commentPreview"))));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-preview ");
    // Text made only of spaces counts as empty: "  " trims to "", so the class becomes
    // "comment-preview hidden"; the div is still written so a later refresh can show it.
    if ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText") == null || isEmpty_d5z10x_a0a1b0c0b0a(trim_d5z10x_a0a0b1a2a1a0((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText")))) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The processor runs even when the div is hidden. Exceptions in the text are expanded exactly
    // when the profile's exceptionsCollapsed flag is false, issue links and the attribute filter
    // are tied to the "issue" parameter, and live-preview mode is on.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText"))).setCharismaWikiProcessor_exceptionsExpanded(!(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null)).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).setLivePreviewMode(true).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Both null and "" count as empty, but a string of spaces does not, which is why the caller
   * trims first.
   */
  public static boolean isEmpty_d5z10x_a0a1b0c0b0a(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null is passed through instead of throwing, so the empty test that follows receives null and
   * returns true.
   */
  public static String trim_d5z10x_a0a0b1a2a1a0(String str) {
    return (str == null ? null : str.trim());
  }
}
