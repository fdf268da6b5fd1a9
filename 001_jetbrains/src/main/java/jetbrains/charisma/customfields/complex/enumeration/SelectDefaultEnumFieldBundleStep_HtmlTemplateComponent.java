/*
 * Renders the step of a custom-field setup master in which a default enumeration bundle is picked,
 * as a div wrapping one SelectDefaultBundleStep child. Two passes share the same child-building
 * logic. renderTemplate writes HTML through construct_0, while doBuildComponentTree rebuilds only
 * the component tree through construct_1. Both copy the info and callContainer parameters from
 * this component, add every EnumFieldsBundle entity as bundles, and reuse an earlier child of the
 * same name when the builder context still holds one.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectDefaultBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent extends TemplateComponent {

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "SelectDefaultEnumFieldBundleStep", templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultEnumFieldBundleStep");
  }

  @SuppressWarnings({"empty", "unchecked", "unused"})
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The element id comes from an explicit id parameter and falls back to the labeled input name
    // built from sdefbs. It is registered as the refresh target, and the div below uses the same
    // sdefbs default for its own id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdefbs"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, the method returns before construct_0, so neither the div
    // nor the child markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    construct_0(builderContext);

  }

  private void construct_0(TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      // The cn attribute carries this component's reference path for sdefbs.
      // addTemplateParamAttributes then appends more attributes, and all of them stay inside the
      // opening tag because the closing angle bracket comes after the id.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdefbs"));
      builderContext.append("\"");
      {
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      // The id is HTML-escaped before it goes inside the quoted attribute value.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdefbs"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Indent is raised for the child markup and lowered after it, so the closing tag lines up
      // with the opening one.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        TemplateComponent templateComponent_0 = null;
        Map<String, Object> templateParameters_0 = new StringHashMap<Object>();
        templateParameters_0.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
        templateParameters_0.put("callContainer", (MasterCallContainer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
        // The bundle query is issued on each render rather than held by this component.
        templateParameters_0.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
        if (builderContext.getCurrentTemplateComponent() != null) {
          String childTemplateName_0 = "SelectDefaultBundleStep";
          // A child left from an earlier build under the name SelectDefaultBundleStep is reused
          // and given the fresh parameters. A new child, with this component as its parent, is
          // created only when no such child exists.
          templateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName_0);
          if (templateComponent_0 == null) {
            templateComponent_0 = new SelectDefaultBundleStep_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName_0, templateParameters_0);
          } else {
            templateComponent_0.setTemplateParameters(templateParameters_0);
          }

        } else {
          // With no current component there is no parent, so the child is built with its default
          // name and the parameters are attached afterwards.
          templateComponent_0 = new SelectDefaultBundleStep_HtmlTemplateComponent();
          templateComponent_0.setTemplateParameters(templateParameters_0);
        }

        // The child gets its ref name and is added to the current component under its template
        // name before buildTemplateComponent renders it.
        templateComponent_0.setRefName("SelectDefaultBundleStep");
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(templateComponent_0.getTemplateName(), templateComponent_0);
          }
        }
        TemplateComponent.buildTemplateComponent(templateComponent_0, builderContext);
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }
  }

  /**
   * Builds the component tree without writing HTML, creating the same child as construct_0 with
   * the same parameters and name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    construct_1(builderContext);

  }

  private void construct_1(TBuilderContext builderContext) {
    {
      TemplateComponent templateComponent_0 = null;
      Map<String, Object> templateParameters_0 = new StringHashMap<Object>();
      templateParameters_0.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      templateParameters_0.put("callContainer", (MasterCallContainer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
      templateParameters_0.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
      // Unlike construct_0, this branch adds the child to the current component inside the null
      // check and sets no ref name.
      if (builderContext.getCurrentTemplateComponent() != null) {
        String childTemplateName_0 = "SelectDefaultBundleStep";
        templateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName_0);
        if (templateComponent_0 != null) {
          templateComponent_0.setTemplateParameters(templateParameters_0);
        } else {
          templateComponent_0 = new SelectDefaultBundleStep_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName_0, templateParameters_0);
        }

        builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent_0.getTemplateName(), templateComponent_0);
      } else {
        // With no current component, the child is made with the parameter-map constructor, which
        // gives it its default template name.
        templateComponent_0 = new SelectDefaultBundleStep_HtmlTemplateComponent(templateParameters_0);
      }

      TemplateComponent.buildComponentTree(templateComponent_0, builderContext);
    }

  }
}
