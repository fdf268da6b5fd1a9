/*
 * Renders a live preview of a comment inside a div. Before rendering, the selected issues are read
 * from the "context" template parameter, falling back to an empty Issue query. The first selected
 * issue serves as the link issue and as the source of the attribute filter when the "comment"
 * parameter's wiki markup is processed. The constructors differ only in the action controller,
 * parent component and template name they pass up, with "CommandCommentPreview" as the default
 * name. The div's id is registered as the refresh element, and an optional "css" parameter is
 * appended to its class.
 */
package jetbrains.charisma.smartui.commands;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommandCommentPreview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler, which must run before renderTemplate reads it.
   */
  private Iterable<Entity> selectedIssues;

  public CommandCommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandCommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandCommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandCommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandCommentPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandCommentPreview", templateParameters);
  }

  public CommandCommentPreview_HtmlTemplateComponent() {
    super(null, null, "CommandCommentPreview");
  }

  protected void initEventHandlers() {

    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // A missing context yields an empty Issue query rather than null, so selectedIssues is
        // never null during rendering.
        selectedIssues = (((Context) getTemplateParameters().get("context")) != null ? ((Context) getTemplateParameters().get("context")).getSelectedIssues() : QueryOperations.<Entity>empty("Issue"));
      }
    };
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is computed before any output, because it is needed both to register the refresh
    // element and to try hidden rendering.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreview")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the element, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentPreview"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through the builder's checkId and is HTML-escaped before it is written as an
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreview")})));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-preview ");
    // A null css parameter adds nothing, so the class attribute ends with "comment-preview " and a
    // trailing space.
    builderContext.append(((CommandCommentPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("css") != null ? (String) ((CommandCommentPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("css") : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The comment markup is processed in live preview mode with the first selected issue. The
    // processor's output is appended directly, without the HtmlStringUtil escaping used for the
    // id.
    builderContext.append(
      ((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))).setIssueLinkissue(QueryOperations.getFirst(selectedIssues)).setLivePreviewMode(true).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(QueryOperations.getFirst(selectedIssues))).processSafe(builderContext)
    );
    builderContext.appendNewLine();
    // This pairs with the increaseIndent above, so the closing tag and later output return to the
    // div's own indentation.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
