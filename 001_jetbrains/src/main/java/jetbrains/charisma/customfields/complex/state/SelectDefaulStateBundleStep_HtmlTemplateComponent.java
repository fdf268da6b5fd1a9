/*
 * Wraps a child step component for choosing a default state bundle in a div, and builds the
 * matching component tree. renderTemplate resolves an element id and registers it as the refresh
 * target. It stops early when tryRenderHidden returns true; otherwise it writes the opening div,
 * renders the child inside it and closes the div. Both methods give the child the current
 * component's "info" and "callContainer" parameters and the result of querying all "StatesBundle"
 * entities. They reuse any old child stored under the key "SelectDefaultBundleStep" instead of
 * creating a new one.
 */
package jetbrains.charisma.customfields.complex.state;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectDefaulStateBundleStep_HtmlTemplateComponent extends TemplateComponent {
  public SelectDefaulStateBundleStep_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    super(null, parent, refName, templateParameters);
  }

  public SelectDefaulStateBundleStep_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public SelectDefaulStateBundleStep_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public SelectDefaulStateBundleStep_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parent, refName, templateParameters);
  }

  /**
   * Uses the fixed template name "SelectDefaulStateBundleStep" with no action controller or
   * parent; the no-argument constructor below does the same without a parameter map.
   */
  public SelectDefaulStateBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaulStateBundleStep", templateParameters);
  }

  public SelectDefaulStateBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaulStateBundleStep");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The id comes from ParameterUtil, given the "id" key and this component's full labeled input
    // name for "sdsbs". The same value becomes the refresh element id before any markup is
    // written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdsbs")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is written for this component, not even the
    // child.
    if (tryRenderHidden(templateParameters, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdsbs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id attribute is computed again through builderContext.checkId with the same arguments
    // and is HTML-escaped. The cn value written above is not escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdsbs")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This indent increase is undone by decreaseIndent after the child, so the closing div lines
    // up with the opening one.
    builderContext.increaseIndent();
    builderContext.appendIndent();
{
      // Builds a fresh parameter map on every render. The casts on "info" and "callContainer"
      // throw ClassCastException if the stored values have other types. "bundles" is queried again
      // each time.
      Map<String, Object> SelectDefaultBundleStep_params = new StringHashMap();
      SelectDefaultBundleStep_params.put("info", (jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo)((jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")));
      SelectDefaultBundleStep_params.put("callContainer", (jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer)((jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer")));
      SelectDefaultBundleStep_params.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
      TemplateComponent SelectDefaultBundleStep_component = builderContext.getCurrentTemplateComponent();
      TemplateComponent SelectDefaultBundleStep_componentChild;
      // Without a current component, the child is created with no controller, parent or ref name.
      // The ref name is then set just below.
      if (SelectDefaultBundleStep_component != null) {
        String SelectDefaultBundleStep_childKey = "SelectDefaultBundleStep";
        // An existing child under this key is kept, and only its parameters are replaced with the
        // new map.
        SelectDefaultBundleStep_componentChild = builderContext.getOldChildTemplateComponent(SelectDefaultBundleStep_childKey);
        if (SelectDefaultBundleStep_componentChild == null) {
          SelectDefaultBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectDefaultBundleStep_HtmlTemplateComponent(SelectDefaultBundleStep_component, SelectDefaultBundleStep_childKey, SelectDefaultBundleStep_params);
        } else {
          SelectDefaultBundleStep_componentChild.setTemplateParameters(SelectDefaultBundleStep_params);
        }
      } else {
        SelectDefaultBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectDefaultBundleStep_HtmlTemplateComponent(null, null, null, SelectDefaultBundleStep_params);
      }
      SelectDefaultBundleStep_componentChild.setRefName("SelectDefaultBundleStep");
      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      // The child is registered under its template name, not under the "SelectDefaultBundleStep"
      // key used for the lookup.
      if (parent != null) parent.addChildTemplateComponent(SelectDefaultBundleStep_componentChild.getTemplateName(), SelectDefaultBundleStep_componentChild);
      // Writes the child's markup at the current indent, inside the open div.
      TemplateComponent.buildTemplateComponent(SelectDefaultBundleStep_componentChild, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup, using the same parameters as renderTemplate.
   * Unlike renderTemplate, it adds the child to the parent only when a current component exists.
   * Without one, it uses the single-argument constructor, which takes the child's default template
   * name, and sets no ref name.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
{
      Map<String, Object> SelectDefaultBundleStep_params = new StringHashMap();
      SelectDefaultBundleStep_params.put("info", (jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo)((jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")));
      SelectDefaultBundleStep_params.put("callContainer", (jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer)((jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer")));
      SelectDefaultBundleStep_params.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
      TemplateComponent SelectDefaultBundleStep_component = builderContext.getCurrentTemplateComponent();
      TemplateComponent SelectDefaultBundleStep_componentChild;
      if (SelectDefaultBundleStep_component != null) {
        String SelectDefaultBundleStep_childKey = "SelectDefaultBundleStep";
        SelectDefaultBundleStep_componentChild = builderContext.getOldChildTemplateComponent(SelectDefaultBundleStep_childKey);
        if (SelectDefaultBundleStep_componentChild != null) {
          SelectDefaultBundleStep_componentChild.setTemplateParameters(SelectDefaultBundleStep_params);
        } else {
          SelectDefaultBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectDefaultBundleStep_HtmlTemplateComponent(SelectDefaultBundleStep_component, SelectDefaultBundleStep_childKey, SelectDefaultBundleStep_params);
        }
        SelectDefaultBundleStep_component.addChildTemplateComponent(SelectDefaultBundleStep_componentChild.getTemplateName(), SelectDefaultBundleStep_componentChild);
      } else {
        SelectDefaultBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectDefaultBundleStep_HtmlTemplateComponent(SelectDefaultBundleStep_params);
      }
      // Recurses into the child so its own subtree is built as well.
      TemplateComponent.buildComponentTree(SelectDefaultBundleStep_componentChild, builderContext);
    }
  }
}
