/*
 * Renders a small HTML span marking an issue whose visibility is limited to a group, reading the
 * issue entity from this component's "issue" template parameter. The framework calls
 * renderTemplate, which writes the markup into the shared TBuilderContext and uses its indentation
 * state.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent {

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two parameterless-name constructors fill in "IssuePermittedGroupIcon" as the template name
   * and have no controller or parent.
   */
  public IssuePermittedGroupIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePermittedGroupIcon", templateParameters);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent() {
    super(null, null, "IssuePermittedGroupIcon");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The icon is emitted only when the issue's "permittedGroup" link is non-null. With no group,
    // nothing at all is appended, not even whitespace. The "issue" parameter is cast to Entity, so
    // it must hold an entity.
    if (!EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), null)) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");

      // The tooltip is "Visible to: " plus the group's "name" property, read as a String with "All
      // Users" passed as the default argument. It then goes through HtmlStringUtil.html before
      // being placed inside the quoted attribute. For example, a group named Developers gives
      // title="Visible to: Developers".
      builderContext.append(HtmlStringUtil.html(("Visible to: " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users"))));

      builderContext.append("\"");
      builderContext.append(" class=\"limited\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Indent is raised around the non-breaking space and lowered before the closing tag, so the
      // span's content nests one level deeper in the output.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

}
