/*
 * Renders the properties block of a printed issue: a wrapperH div holding a full-width properties
 * table with a single row. Two child templates write their cells into that row, first the standard
 * properties (PrintIssuePropertiesValue) and then the custom fields (PrintIssueCustomFieldValue).
 * Both children receive the same "issue" and "verticalLayout" values, taken from this component's
 * parameters. renderTemplate and doBuildComponentTree handle the same children under the same
 * template names. Each reuses a child the builder context already holds, or creates one, and then
 * either renders it or only builds its component tree.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueProperties_HtmlTemplateComponent extends TemplateComponent {
  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueProperties", templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent() {
    super(null, null, "PrintIssueProperties");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // A caller that leaves verticalLayout out gets false, and that is the value copied down to
    // both children below.
    if (getTemplateParameters().get("verticalLayout") == null) {
      getTemplateParameters().put("verticalLayout", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"wrapperH\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // Only one <tr> is opened; in the horizontal layout each child adds its property cells
        // side by side within it.
        builderContext.append("<table width=\"100%\" class=\"properties\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // Each child gets a newly built map containing only issue and verticalLayout, read
            // from this component's parameters at render time, so no other parameter passed to
            // this component reaches the children.
            Map<String, Object> templateParameters = new StringHashMap<>();
            templateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            templateParameters.put("verticalLayout", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verticalLayout"));
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent templateComponent;
            if (parentTemplateComponent != null) {
              String templateName = "PrintIssuePropertiesValue";
              // getOldChildTemplateComponent looks up the child kept under this name from an
              // earlier build. When one is found, it is rebound to the new parameters instead of
              // being recreated; otherwise a new child is constructed with them.
              templateComponent = builderContext.getOldChildTemplateComponent(templateName);
              if (templateComponent == null) {
                templateComponent = new PrintIssuePropertiesValue_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
              } else {
                templateComponent.setTemplateParameters(templateParameters);
              }
            } else {
              // With no current component there is no parent to attach to, so a standalone child
              // is made and given the parameters afterwards.
              templateComponent = new PrintIssuePropertiesValue_HtmlTemplateComponent();
              templateComponent.setTemplateParameters(templateParameters);
            }
            // The ref name and the registration under the child's template name are set before
            // buildTemplateComponent, so the current component holds the child by that name when
            // it renders. Registration is skipped when there is no current component.
            templateComponent.setRefName("PrintIssuePropertiesValue");
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
            }
            TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
          }
          {
            // Same steps as the block above, for the custom-field child; it runs second, so its
            // cells follow the standard properties within the row.
            Map<String, Object> templateParameters = new StringHashMap<>();
            templateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            templateParameters.put("verticalLayout", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verticalLayout"));
            TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            TemplateComponent templateComponent1;
            if (parentTemplateComponent1 != null) {
              String templateName = "PrintIssueCustomFieldValue";
              templateComponent1 = builderContext.getOldChildTemplateComponent(templateName);
              if (templateComponent1 == null) {
                templateComponent1 = new PrintIssueCustomFieldValue_HtmlTemplateComponent(parentTemplateComponent1, templateName, templateParameters);
              } else {
                templateComponent1.setTemplateParameters(templateParameters);
              }
            } else {
              templateComponent1 = new PrintIssueCustomFieldValue_HtmlTemplateComponent();
              templateComponent1.setTemplateParameters(templateParameters);
            }
            templateComponent1.setRefName("PrintIssueCustomFieldValue");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
            }
            TemplateComponent.buildTemplateComponent(templateComponent1, builderContext);
          }
        }
        // Each decreaseIndent matches one increaseIndent above, closing tr, table and div in
        // reverse order of opening.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing output: the same two children, in the same order and
   * under the same names, are found or created and passed to buildComponentTree. When there is a
   * parent, the reused or new child is added to it before its subtree is built. With no parent,
   * the child gets its parameters through the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> templateParameters = new StringHashMap<>();
    templateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    templateParameters.put("verticalLayout", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verticalLayout"));
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      String templateName = "PrintIssuePropertiesValue";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(templateParameters);
      } else {
        templateComponent = new PrintIssuePropertiesValue_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
      }
      parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new PrintIssuePropertiesValue_HtmlTemplateComponent(templateParameters);
    }
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
    // The custom-field child gets its own map, built from the same two parameters read again from
    // the current component.
    Map<String, Object> templateParameters1 = new StringHashMap<>();
    templateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    templateParameters1.put("verticalLayout", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verticalLayout"));
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent1;
    if (parentTemplateComponent1 != null) {
      String templateName = "PrintIssueCustomFieldValue";
      templateComponent1 = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent1 != null) {
        templateComponent1.setTemplateParameters(templateParameters1);
      } else {
        templateComponent1 = new PrintIssueCustomFieldValue_HtmlTemplateComponent(parentTemplateComponent1, templateName, templateParameters1);
      }
      parentTemplateComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    } else {
      templateComponent1 = new PrintIssueCustomFieldValue_HtmlTemplateComponent(templateParameters1);
    }
    TemplateComponent.buildComponentTree(templateComponent1, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Same lookup as the value component's factory: reuse the parent's old child by templateName or
   * create one, then set the parameters on every path so a reused child is rebound.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new PrintIssueProperties_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new PrintIssueProperties_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
