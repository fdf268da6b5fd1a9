/*
 * Shows one bundle through a ViewBundlePanel child. The template parameters must hold "info", a
 * ProjectCustomFieldMasterInfo from which the bundle and project are read on every pass, and
 * "callContainer", a MasterCallContainer. onEnter installs a submit callback on the container.
 * renderTemplate and doBuildComponentTree build the same child, with and without output. submit
 * passes the info to InfoUtil.checkRemoved before accepting.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ViewBundlePanel_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

public class ViewUserBundleStep_HtmlTemplateComponent extends TemplateComponent {
  public ViewUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewUserBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewUserBundleStep", templateParameters);
  }

  /**
   * With no parent or name given, the template name defaults to "ViewUserBundleStep".
   */
  public ViewUserBundleStep_HtmlTemplateComponent() {
    super(null, null, "ViewUserBundleStep");
  }

  /**
   * Replaces the container's submit callback with one that returns true whatever the forward flag
   * is, so that callback never holds the step back in either direction.
   */
  protected void onEnter() {
    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return true;
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The bundle and project are looked up from "info" anew on each pass, so changes to info
      // between passes reach the child.
      childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The child name comes from ParameterUtil.getParameterString with key "viewBundle" and the
        // bundle as its second argument. The old-child lookup uses this name, so a child is reused
        // only when the name matches one registered on the previous pass.
        String childTemplateName = ParameterUtil.getParameterString("viewBundle", ((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created detached, with no controller, parent
        // or name.
        childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("viewBundle");
      // The bundle is also attached as the child's call parameter, in addition to being its
      // "bundle" template parameter.
      childTemplateComponent.setCallParam(((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // No wrapper element surrounds the child; only an indent before it and a newline after it are
    // written.
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors the child setup in renderTemplate without writing markup, a ref name or a call
    // parameter. The two parameter maps must stay identical.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
    childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = ParameterUtil.getParameterString("viewBundle", ((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The detached child uses the single-argument constructor here, not the four-argument one
      // used in renderTemplate.
      childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(childTemplateParameters);
    }
    buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns true whenever InfoUtil.checkRemoved returns normally; the forward flag is not
   * consulted.
   */
  public boolean submit(boolean forward) {
    InfoUtil.checkRemoved((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info"), this);
    return true;
  }
}
