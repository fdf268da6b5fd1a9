/*
 * Shows the StatusMessage child template for the most recent result of the updateChecker bean.
 * Both framework entry points, renderTemplate and doBuildComponentTree, go through
 * buildStatusMessage. The two calls differ only in whether it renders output or just builds the
 * component tree.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The state of the check for a newer version: the status message of the most recent check
 * (StatusMessage), or nothing while no check has finished yet.
 */
public class UpdateStatus_HtmlTemplateComponent extends TemplateComponent {
  public UpdateStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdateStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdateStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdateStatus", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    buildStatusMessage(builderContext, true);
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    buildStatusMessage(builderContext, false);
  }

  private void buildStatusMessage(TBuilderContext builderContext, boolean render) {
    UpdateCheckResult result = ((UpdateChecker) ServiceLocator.getBean("updateChecker")).getRecentResult();
    // No finished check means no child is created or registered, so the component produces
    // nothing.
    if (result == null) {
      return;
    }
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("result", result);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Inside a component tree, the child from the previous build is reused by name and only given
    // the new parameters, which keeps it stable across rebuilds. A new one is made only when none
    // exists yet.
    if (currentTemplateComponent != null) {
      String childTemplateName = "StatusMessage";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new StatusMessage_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Registers the child under its template name so that the next build's
      // getOldChildTemplateComponent can find it.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component there is no tree to attach to, so a detached child is built
      // from the parameters alone.
      childTemplateComponent = new StatusMessage_HtmlTemplateComponent(childTemplateParameters);
    }
    // Both branches set the same reference name, so the child is found the same way whichever
    // branch made it.
    childTemplateComponent.setRefName("StatusMessage");
    if (render) {
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

}
