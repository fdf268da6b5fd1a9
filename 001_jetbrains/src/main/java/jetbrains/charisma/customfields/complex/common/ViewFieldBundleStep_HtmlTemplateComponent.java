/*
 * Shows, as one step of a custom-field master, the bundle of the field being configured by
 * embedding a single ViewBundlePanel child. onEnter installs this step's submit as the call
 * container's submit callback. submit runs InfoUtil.checkRemoved on the step's "info" and then
 * returns true. Rendering and tree building both take the bundle and project from "info", which is
 * cast to ProjectCustomFieldMasterInfo.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

public class ViewFieldBundleStep_HtmlTemplateComponent extends TemplateComponent {
  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewFieldBundleStep", templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent() {
    super(null, null, "ViewFieldBundleStep");
  }

  /**
   * Registers a callback with the call container that forwards the forward flag to submit. The
   * cast assumes "callContainer" holds a MasterCallContainer.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return ViewFieldBundleStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's output is preceded by an indent and followed by a newline.
    builderContext.appendIndent();

    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The panel gets the bundle from the bundle info of "info" and the project from "info" itself.
    childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
    childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      // The reuse key is built from "vfb" and the bundle, not from a fixed name.
      String childTemplateName = ParameterUtil.getParameterString("vfb", new Object[]{((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle()});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, a detached panel is built with no controller, parent or name.
      childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("vfb");
    // The bundle is also recorded as the child's call parameter.
    childTemplateComponent.setCallParam(((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.appendNewLine();
  }

  /**
   * Builds the same single-child tree without writing output. Unlike renderTemplate, it sets
   * neither a ref name nor a call parameter on the child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
    childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = ParameterUtil.getParameterString("vfb", new Object[]{((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle()});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The detached panel takes the default name "ViewBundlePanel" from the map-only constructor.
      childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Ignores the forward flag: it runs checkRemoved with this step's info and this component, then
   * returns true.
   */
  public boolean submit(boolean forward) {
    InfoUtil.checkRemoved((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info"), this);
    return true;
  }
}
