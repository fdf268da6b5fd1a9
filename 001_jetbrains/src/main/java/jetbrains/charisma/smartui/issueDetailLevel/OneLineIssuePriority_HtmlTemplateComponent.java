/*
 * Writes a one-letter priority box for an issue. The issue and the priority field come from the
 * template parameters, and the field's persistent class ProjectCustomField supplies both the value
 * text and a CSS class for that issue. The span carries both, with the full text as its title. The
 * id is settled and registered for refresh before anything else, because tryRenderHidden can end
 * the render early.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the priority of the "issue" parameter in one line: a box in the color of the value of
 * the priority project field given as "field", showing the value's first letter and the whole
 * value as its title. The issue view refreshes it when the priority changes.
 */
public class OneLineIssuePriority_HtmlTemplateComponent extends TemplateComponent {
  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * When no name is given the template name is "OneLineIssuePriority".
   */
  public OneLineIssuePriority_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OneLineIssuePriority", templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent() {
    super(null, null, "OneLineIssuePriority");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same id is registered as the refresh target, so a refresh replaces the whole box.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("priority"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true nothing more is written here; the refresh id is already
    // registered by then, which is why it is set first.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    Entity issue = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue");
    Entity field = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field");
    // The field entity is passed again to each call on fieldImpl, together with the issue whose
    // value is shown.
    ProjectCustomFieldImpl fieldImpl = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField");
    // The value may be null or empty; the first-letter step below turns both into an empty box.
    String value = fieldImpl.getValuePresentation(issue, field);
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("priority"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("priority"))));
    builderContext.append("\"");
    builderContext.append(" class=\"priority ");
    // The field's class for this issue follows "priority" in the same attribute and is escaped
    // because it sits between quotes.
    builderContext.append(HtmlStringUtil.html(fieldImpl.getCssClass(issue, field)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The full value becomes the title; for example, "Critical" shows as "C" with "Critical" as
    // the tooltip.
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("\">");
    // Only the first letter of the value fits the one-line box.
    builderContext.append(HtmlStringUtil.html((value == null || value.length() == 0 ? "" : value.substring(0, 1))));
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
