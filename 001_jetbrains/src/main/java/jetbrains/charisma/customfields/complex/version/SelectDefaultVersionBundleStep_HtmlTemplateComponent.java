/*
 * Template component that draws the step for choosing a default version bundle. It wraps the
 * shared SelectDefaultBundleStep component in a div and passes it every ProjectVersionsBundle as
 * its choices, plus the info and callContainer parameters from the current component.
 * renderTemplate writes the markup and builds the child, while doBuildComponentTree builds only
 * the component tree and passes the child the same parameters. Both methods reuse an existing
 * child called SelectDefaultBundleStep when there is one and refresh its parameters; otherwise
 * they create a new child.
 */
package jetbrains.charisma.customfields.complex.version;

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

public class SelectDefaultVersionBundleStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The other constructors all chain to the parent constructor, passing null for whichever
   * controller or parent component they do not take.
   */
  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without an explicit name, the component is called SelectDefaultVersionBundleStep.
    super(null, null, "SelectDefaultVersionBundleStep", templateParameters);
  }

  public SelectDefaultVersionBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultVersionBundleStep");
  }

  protected void renderTemplate(Map<String, Object> __components__, TBuilderContext __builderContext__) {
    // The element id comes from the "id" parameter and falls back to the full labeled input name
    // for "sdvbs". It is stored as the refresh target before any output is written.
    String elementId = ParameterUtil.getParameterString("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("sdvbs"));
    setRefreshElementId(elementId);
    // If the component is rendered hidden, nothing more is written.
    if (tryRenderHidden(__components__, __builderContext__, elementId)) {
      return;
    }

    __builderContext__.appendIndent();
    __builderContext__.append("<div");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("sdvbs"));
    __builderContext__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    // The id is run through checkId and then HTML-escaped before it goes into the attribute.
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("sdvbs"))));
    __builderContext__.append("\"");
    __builderContext__.append(">");
    __builderContext__.appendNewLine();
    __builderContext__.increaseIndent();
    __builderContext__.appendIndent();

    // The child's parameters: info and callContainer are passed through from the current
    // component, and bundles holds every ProjectVersionsBundle entity.
    Map<String, Object> templateParameters = new StringHashMap();
    templateParameters.put("info", (CustomFieldPrototypeMasterInfo) __builderContext__.getCurrentTemplateComponent().getTemplateParameters().get("info"));
    templateParameters.put("callContainer", (MasterCallContainer) __builderContext__.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    templateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));

    TemplateComponent currentTemplateComponent = __builderContext__.getCurrentTemplateComponent();

    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      String templateComponentName = "SelectDefaultBundleStep";
      // Reusing the old child keeps the component between renders; only its parameters are
      // replaced.
      templateComponent = __builderContext__.getOldChildTemplateComponent(templateComponentName);
      if (templateComponent == null) {
        templateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, templateComponentName, templateParameters);
      } else {
        templateComponent.setTemplateParameters(templateParameters);
      }
    } else {
      // With no current component, the child is built standalone, with no controller, parent or
      // name.
      templateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(null, null, null, templateParameters);
    }
    // The ref name is set on both paths, so the child can be found by the same name whether it is
    // new or reused.
    templateComponent.setRefName("SelectDefaultBundleStep");
    TemplateComponent currentTemplateComponent1 = __builderContext__.getCurrentTemplateComponent();

    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name, so the next render's
      // getOldChildTemplateComponent can find it.
      currentTemplateComponent1.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    TemplateComponent templateComponent1 = templateComponent;
    // Builds the child's markup inside the open div; the closing tag is written after it returns.
    TemplateComponent.buildTemplateComponent(templateComponent1, __builderContext__);

    __builderContext__.appendNewLine();
    __builderContext__.decreaseIndent();
    __builderContext__.appendIndent();

    __builderContext__.append("</div>");
    __builderContext__.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> __components__, TBuilderContext componentTreeBuilder) {
    // Builds the same three parameters as renderTemplate, so the component tree and the rendered
    // markup get the same data.
    Map<String, Object> templateParameters = new StringHashMap();
    templateParameters.put("info", (CustomFieldPrototypeMasterInfo) componentTreeBuilder.getCurrentTemplateComponent().getTemplateParameters().get("info"));
    templateParameters.put("callContainer", (MasterCallContainer) componentTreeBuilder.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    templateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));

    TemplateComponent currentTemplateComponent = componentTreeBuilder.getCurrentTemplateComponent();

    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      String templateComponentName = "SelectDefaultBundleStep";
      templateComponent = componentTreeBuilder.getOldChildTemplateComponent(templateComponentName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(templateParameters);
      } else {
        templateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, templateComponentName, templateParameters);
      }
      // Only in this branch is the child added to the current component. A standalone child, with
      // no current component, stays unregistered.
      currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(templateParameters);
    }

    TemplateComponent childTemplateComponent = templateComponent;
    // Builds only the child's component tree, without writing any markup.
    TemplateComponent.buildComponentTree(childTemplateComponent, componentTreeBuilder);
  }
}
