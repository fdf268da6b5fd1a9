/*
 * Renders one div wrapper whose only content is a SelectDefaultBundleStep child, which receives
 * the master's info, the callContainer and all BuildsBundle entities. renderTemplate writes the
 * markup and builds the child within it. doBuildComponentTree builds the same child without
 * output. Both gather identical child parameters. An existing child under the name
 * "SelectDefaultBundleStep" is reused with the new parameters instead of being recreated.
 */
package jetbrains.charisma.customfields.complex.build;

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

public class SelectDefaultBuildBundleStep_HtmlTemplateComponent extends TemplateComponent {

  public SelectDefaultBuildBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultBuildBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultBuildBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultBuildBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultBuildBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultBuildBundleStep", templateParameters);
  }

  public SelectDefaultBuildBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultBuildBundleStep");
  }

  /**
   * Opens the div, builds the child one indent level deeper so its markup sits inside, then closes
   * the div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter takes priority; otherwise the full labeled input name for the
    // label "sdbbs" is used.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdbbs"));
    // Set before the hidden check, so the refresh target is known even when tryRenderHidden takes
    // over and the method returns early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id))     {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    // The cn attribute holds the component's ref path for "sdbbs", followed by the template
    // parameter attributes.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdbbs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The same fallback name goes through checkId and is HTML-escaped before it is placed in the
    // id attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdbbs"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();

    // Built fresh on each render, so a reused child always gets current values; there is no
    // bundle-creation callback here, unlike the container for project fields.
    Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
    // The "info" parameter must be a CustomFieldPrototypeMasterInfo or null, otherwise the cast
    // throws ClassCastException.
    childTemplateParameters_1.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
    childTemplateParameters_1.put("callContainer", (MasterCallContainer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    // Every BuildsBundle entity is offered to the child as a possible default.
    childTemplateParameters_1.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_1;
    if (currentTemplateComponent_1 != null) {
      final String childTemplateName_1 = "SelectDefaultBundleStep";
      // A child already present under this name is reused and updated in place, keeping its
      // identity across refreshes.
      TemplateComponent oldChildTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
      if (oldChildTemplateComponent_1 == null) {
        childTemplateComponent_1 = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
      } else {
        oldChildTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        childTemplateComponent_1 = oldChildTemplateComponent_1;
      }
    } else {
      // With no current component the child has no controller, parent or template name.
      childTemplateComponent_1 = new SelectDefaultBundleStep_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
    }
    // Only this rendering path assigns the ref name.
    childTemplateComponent_1.setRefName("SelectDefaultBundleStep");
    final TemplateComponent currentTemplateComponent_1_1 = builderContext.getCurrentTemplateComponent();
    // Registration happens only when a current component exists to hold the child.
    if (currentTemplateComponent_1_1 != null) {
      currentTemplateComponent_1_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    }
    // Renders the child into the same builder context at the current indent.
    TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);

    builderContext.appendNewLine();

    // Indent is lowered first so the closing tag aligns with the opening one.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child construction in renderTemplate without writing HTML. With a current
   * component, the child is reused or created and always registered. Without one, it is created
   * from the parameter map alone.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
    childTemplateParameters_1.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
    childTemplateParameters_1.put("callContainer", (MasterCallContainer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    childTemplateParameters_1.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_1;
    if (currentTemplateComponent_1 != null) {
      final String childTemplateName_1 = "SelectDefaultBundleStep";
      TemplateComponent oldChildTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
      if (oldChildTemplateComponent_1 != null) {
        oldChildTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        childTemplateComponent_1 = oldChildTemplateComponent_1;
      } else {
        childTemplateComponent_1 = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
      }
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    } else {
      // Uses the map-only constructor, unlike the explicit nulls passed in renderTemplate.
      childTemplateComponent_1 = new SelectDefaultBundleStep_HtmlTemplateComponent(childTemplateParameters_1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
  }
}
