/*
 * Renders the comment preview block as one div whose id comes from the "id" request parameter,
 * falling back to the component's labeled input name "commentPreview". When the wrapper's preview
 * flag is off, the div carries the class "hidden" and has no body. Otherwise it holds the
 * wrapper's text, run through the wiki processor with issue links set from the wrapper's issue.
 * The template parameter "wrapper" must hold a CommentWrapper before rendering, because each read
 * casts it. getTemplateComponent reuses an existing child of the same name under the current
 * component, or creates one, and then replaces its parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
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

  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The same id lookup is used for the refresh target and, through checkId, for the div's id
    // attribute, so a partial refresh finds this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview"));
    // The refresh id is set before tryRenderHidden, so it is in place even when that call handles
    // the output and the method returns early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentPreview"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview"))));
    builderContext.append("\"");
    // The class attribute always starts with "commentPreview " and gets "hidden" appended only
    // when preview is disabled, for example "commentPreview hidden".
    builderContext.append(" class=\"commentPreview ");
    if (!(((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getPreviewEnabled())) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The preview flag is read again here, so the body is written exactly when the class above was
    // left without "hidden".
    if (((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getPreviewEnabled()) {
      builderContext.appendIndent();
      // Output from processSafe is appended as is, with no further HTML escaping at this step.
      builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getText())).setIssueLinkissue((((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getIssue())).processSafe(builderContext));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Inside a parent render, an existing child component with this template name is reused, so
    // state kept on it survives re-rendering; a root render always gets a fresh component.
    if (currentTemplateComponent!=null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new CommentPreview_HtmlTemplateComponent();
    }
    // Parameters are replaced even on a reused component, so the caller's map, including
    // "wrapper", is what the next render reads.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
