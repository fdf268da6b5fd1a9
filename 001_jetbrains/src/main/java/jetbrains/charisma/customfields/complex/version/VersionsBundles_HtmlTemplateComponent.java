/*
 * Renders a div that wraps a BundlesTab child template listing every ProjectVersionsBundle entity,
 * and builds the matching component tree without markup. renderTemplate works out the element id,
 * registers it as the refresh target and may return early through the hidden path. Otherwise it
 * writes the div and builds the child inside it. doBuildComponentTree sets up the same child with
 * the same three parameters: the parameter name "versionBundle", all bundles, and the createNew
 * callback. In both methods an existing child named "BundlesTab" is reused when the context
 * supplies one.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundlesTab_HtmlTemplateComponent;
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

public class VersionsBundles_HtmlTemplateComponent extends TemplateComponent {
  public VersionsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public VersionsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public VersionsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public VersionsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public VersionsBundles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VersionsBundles", templateParameters);
  }
  public VersionsBundles_HtmlTemplateComponent() {
    super(null, null, "VersionsBundles");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" template parameter wins when given; otherwise the id falls back to the full labeled
    // input name for "versionsBundles", and the id attribute below uses the same fallback.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionsBundles"));
    // The refresh target is set before the hidden check, so it is recorded even when
    // tryRenderHidden returns true and nothing else is written.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    if (true) {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionsBundles"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    if (true) {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionsBundles"))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The child's markup is written between the opening and closing div, one indent level deeper.
    builderContext.appendIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundleParameterName", "versionBundle");
      // The child receives every ProjectVersionsBundle entity as its bundles, with no filtering
      // here.
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
      // The cast assumes the context's current component is a VersionsBundles component, so the
      // callback comes from the instance being rendered.
      childTemplateParameters.put("createNew", ((VersionsBundles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createNew());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BundlesTab";
        // When the context returns a child already named "BundlesTab", it is kept and only its
        // parameters are replaced; otherwise a new child is created with this component as parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created standalone, takes its parameters after
        // construction and is not attached to any parent.
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("BundlesTab");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name, which is the key later lookups by
        // "BundlesTab" go through.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same BundlesTab child as renderTemplate but writes no markup. Attaching to the
   * current component happens inside the non-null branch. With no current component, the
   * parameters go in through the constructor and the child stays unattached.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundleParameterName", "versionBundle");
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
      childTemplateParameters.put("createNew", ((VersionsBundles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createNew());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BundlesTab";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns a callback rather than an entity, so nothing is constructed while rendering. Each
   * invoke calls ProjectVersionsBundleImpl.constructor with "Versions" and returns its result.
   */
  private _FunctionTypes._return_P0_E0<? extends Entity> createNew() {
    return new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return ProjectVersionsBundleImpl.constructor("Versions");
      }
    };
  }
}
