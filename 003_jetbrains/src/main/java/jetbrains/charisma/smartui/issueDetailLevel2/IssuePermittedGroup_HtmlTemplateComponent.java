/*
 * Renders a small HTML marker for an issue that is restricted to a group. When the "issue"
 * template parameter's permittedGroup association is set, it writes a span titled with the group
 * name into the builder context; otherwise it writes nothing. Instances come from the static
 * factory, which reuses or creates a child under the component currently being built and then
 * installs the given parameters. Rendering reads the issue from the current template component's
 * parameters, not from fields.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePermittedGroup_HtmlTemplateComponent extends TemplateComponent {


  public IssuePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The parameterless and map-only constructors fix the template name to "IssuePermittedGroup" and
   * attach no parent or action controller.
   */
  public IssuePermittedGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePermittedGroup", templateParameters);
  }

  public IssuePermittedGroup_HtmlTemplateComponent() {
    super(null, null, "IssuePermittedGroup");
  }

  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // EntityOperations.equals against null is the presence test. With no permitted group, the
    // method writes nothing, not even indentation.
    if (!EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), null)) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The group name is read with "All Users" passed as the fallback, so a group without a name
      // yields the title "Visible to: All Users". HtmlStringUtil.html escapes the whole text for
      // the attribute.
      builderContext.append(HtmlStringUtil.html(("Visible to: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-permission\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The span holds only a non-breaking space. Indent is raised for this line and lowered
      // before the closing tag so the nesting stays balanced.
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }

  }


  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * With a current component, the factory reuses the child that getOldChildTemplateComponent
   * returns for templateName, or creates a new child if none is returned. With no current
   * component, it builds a root whose name is always "IssuePermittedGroup", ignoring templateName.
   * In every case the passed map replaces the parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssuePermittedGroup_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssuePermittedGroup_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
