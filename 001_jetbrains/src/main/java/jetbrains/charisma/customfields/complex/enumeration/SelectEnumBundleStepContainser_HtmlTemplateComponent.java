/*
 * Renders a step in which an enumeration bundle is picked or created, as a div wrapping one
 * SelectBundleStep child. renderTemplate writes HTML through construct_0, and doBuildComponentTree
 * rebuilds only the component tree through construct_1. Both build the same child with the same
 * four parameters: the info and callContainer values taken from this component, every
 * EnumFieldsBundle entity, and a createBundle function from getBundleCreator that makes a new
 * EnumFieldsBundle from a name. An earlier child with the same name is reused rather than
 * recreated.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectEnumBundleStepContainser_HtmlTemplateComponent extends TemplateComponent {

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "SelectEnumBundleStepContainser", templateParameters);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent() {
    super(null, null, "SelectEnumBundleStepContainser");
  }

  @SuppressWarnings({"empty", "unchecked", "unused"})
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The id comes from an explicit id parameter and falls back to the labeled input name built
    // from sebsc. It is registered as the refresh target, and the div's id below uses the same
    // default.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sebsc"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, rendering stops here and no markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    construct_0(builderContext);

  }

  private void construct_0(TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute carries the reference path for sebsc, followed inside the opening tag by
      // any template parameter attributes.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sebsc"));
      builderContext.append("\"");
      {
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      // The id is HTML-escaped before it is placed in the quoted attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sebsc"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        TemplateComponent templateComponent_0 = null;
        Map<String, Object> templateParameters_0 = new StringHashMap<Object>();
        // The current component is cast to this class to read its parameters. A stored info value
        // of a type other than ProjectCustomFieldMasterInfo fails here with a ClassCastException.
        templateParameters_0.put("info", (ProjectCustomFieldMasterInfo) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
        templateParameters_0.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
        // A new creator function is made on every render. Unlike the other parameters, it comes
        // from neither this component's parameters nor the store query.
        templateParameters_0.put("createBundle", ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
        templateParameters_0.put("callContainer", (MasterCallContainer) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
        if (builderContext.getCurrentTemplateComponent() != null) {
          String childTemplateName_0 = "SelectBundleStep";
          // An earlier SelectBundleStep child is reused with the new parameters. Only when none
          // exists is a fresh child created with this component as its parent.
          templateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName_0);
          if (templateComponent_0 == null) {
            templateComponent_0 = new SelectBundleStep_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName_0, templateParameters_0);
          } else {
            templateComponent_0.setTemplateParameters(templateParameters_0);
          }

        } else {
          // With no parent available, the child takes its default name and receives the parameters
          // after construction.
          templateComponent_0 = new SelectBundleStep_HtmlTemplateComponent();
          templateComponent_0.setTemplateParameters(templateParameters_0);
        }

        // The child gets its ref name and is added to the current component under its template
        // name before it is rendered.
        templateComponent_0.setRefName("SelectBundleStep");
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
   * Rebuilds the component tree without output, creating the same child as construct_0 with the
   * same parameters and name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    construct_1(builderContext);

  }

  private void construct_1(TBuilderContext builderContext) {
    {
      TemplateComponent templateComponent_0 = null;
      Map<String, Object> templateParameters_0 = new StringHashMap<Object>();
      templateParameters_0.put("info", (ProjectCustomFieldMasterInfo) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
      templateParameters_0.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
      templateParameters_0.put("createBundle", ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
      templateParameters_0.put("callContainer", (MasterCallContainer) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
      if (builderContext.getCurrentTemplateComponent() != null) {
        String childTemplateName_0 = "SelectBundleStep";
        templateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName_0);
        // The same reuse rule as in construct_0 applies: an existing child gets fresh parameters,
        // and otherwise a new one is created under this parent.
        if (templateComponent_0 != null) {
          templateComponent_0.setTemplateParameters(templateParameters_0);
        } else {
          templateComponent_0 = new SelectBundleStep_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName_0, templateParameters_0);
        }

        // The child is added to the current component inside the null check, and no ref name is
        // set in this pass.
        builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent_0.getTemplateName(), templateComponent_0);
      } else {
        // With no current component, the parameter-map constructor gives the child its default
        // template name.
        templateComponent_0 = new SelectBundleStep_HtmlTemplateComponent(templateParameters_0);
      }

      TemplateComponent.buildComponentTree(templateComponent_0, builderContext);
    }

  }

  /**
   * Returns a one-argument function that passes its String to EnumFieldsBundleImpl.constructor and
   * returns the entity that call makes. For example, invoking it with "Priority" calls the
   * constructor with "Priority". The same construction is used by
   * SingleEnumFieldType.createBundle.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity,? super String> getBundleCreator() {
    return new _FunctionTypes._return_P1_E0<Entity, String>() {
      public Entity invoke(String name) {
        return EnumFieldsBundleImpl.constructor(name);
      }
    };
  }
}
