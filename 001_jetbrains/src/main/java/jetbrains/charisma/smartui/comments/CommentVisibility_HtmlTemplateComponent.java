/*
 * Emits a span that shows the name of the group a comment is restricted to. It registers the
 * span's id as the element to replace when this component is refreshed. It reads the "comment"
 * template parameter and its permittedGroup link. The span is rendered even when there is no
 * group, so a refresh always finds an element with that id. The two shortest constructors fix the
 * template name to "CommentVisibility".
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the visibility of a comment: the group it is restricted to, or nothing when everyone sees it.
 * The parent refreshes it when the visibility changes.
 */
public class CommentVisibility_HtmlTemplateComponent extends TemplateComponent {

  public CommentVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentVisibility", templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent() {
    super(null, null, "CommentVisibility");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity group = AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedGroup");
    // The refresh id comes from the "id" request parameter keyed by the labeled input name
    // "visibility". The id attribute below is derived from the same name, so the registered
    // refresh target and the rendered element match.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibility"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for "visibility". This ties the
    // element back to the component tree when events arrive.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibility"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId resolves the same labeled name into the id that is written, and the result is
    // escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibility"))));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-visibility\"");
    builderContext.append(">");
    // With no permitted group the span stays empty but keeps its id and class.
    if (group != null) {
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(group, "name", String.class, null))));
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
