/*
 * Writes the tab title as a span holding the fixed word "Voters" and, when an issue is given, a
 * nested counter span with that issue's votes. The span's id is taken from "id" or built from the
 * "votersTitle" label, and it is set as the refresh element, so refreshing the component redraws
 * the title with the current vote count.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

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
 * Title of the voters tab: the word and the number of votes of "issue".
 */
public class VotersTitle_HtmlTemplateComponent extends TemplateComponent {

  public VotersTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VotersTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VotersTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VotersTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the template name is "VotersTitle".
   */
  public VotersTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VotersTitle", templateParameters);
  }

  public VotersTitle_HtmlTemplateComponent() {
    super(null, null, "VotersTitle");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersTitle"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("votersTitle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same fallback as the refresh id above, so the written id and the refresh id
    // come from one source.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersTitle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"tab-title\"");
    // The text "Voters" is fixed markup and is not escaped.
    builderContext.append(">Voters");
    // With no "issue" parameter the title is just "Voters", with no counter span at all rather
    // than a zero.
    if (((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) != null) {
      builderContext.append(" <span class=\"counter\">");
      // The votes property is read as an Integer with 0 as the default, so an issue without a
      // stored count shows 0. An issue with 5 votes gives "Voters" followed by a counter span
      // holding 5.
      builderContext.append(String.valueOf(((Integer) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, 0))));
      builderContext.append("</span>");
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
