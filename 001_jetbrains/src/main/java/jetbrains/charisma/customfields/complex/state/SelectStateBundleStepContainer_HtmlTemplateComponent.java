/*
 * Wraps a child step for selecting a state bundle in a div, and builds the matching component
 * tree. renderTemplate registers the resolved id as the refresh target and stops early when
 * tryRenderHidden returns true. Otherwise it writes the div and renders the child inside it. The
 * child receives this component's "info" and "callContainer" parameters, every "StatesBundle"
 * entity from a fresh query, and a creator function from getBundleCreator. Both methods cast the
 * builder context's current component to this class, so they expect to run with an instance of
 * this class as the current component.
 */
package jetbrains.charisma.customfields.complex.state;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectStateBundleStepContainer_HtmlTemplateComponent extends TemplateComponent {
  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    super(null, parent, refName, templateParameters);
  }

  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parent, refName, templateParameters);
  }

  public SelectStateBundleStepContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectStateBundleStepContainer", templateParameters);
  }

  public SelectStateBundleStepContainer_HtmlTemplateComponent() {
    super(null, null, "SelectStateBundleStepContainer");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The id is resolved from the "id" key with the full labeled input name for "ssbsc" as the
    // argument. It is stored as the refresh element id before any output is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ssbsc")});
    setRefreshElementId(id);
    // A true result means the hidden case has been handled, so neither the div nor the child is
    // written.
    if (tryRenderHidden(templateParameters, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ssbsc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The written id goes through checkId and HTML escaping, while the cn ref path above is
    // written as is.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ssbsc")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Paired with decreaseIndent after the child so that the child and the closing div are
    // indented correctly.
    builderContext.increaseIndent();
    builderContext.appendIndent();
{
      Map<String, Object> SelectBundleStep_params = new StringHashMap();
      // The cast of the current component to this class throws ClassCastException for any other
      // component type. The value of "info" must be a ProjectCustomFieldMasterInfo or null.
      SelectBundleStep_params.put("info", (jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      SelectBundleStep_params.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
      // A new creator function is made on every render, because getBundleCreator builds a new
      // instance on each call.
      SelectBundleStep_params.put("createBundle", ((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
      SelectBundleStep_params.put("callContainer", (jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
      TemplateComponent SelectBundleStep_component = builderContext.getCurrentTemplateComponent();
      TemplateComponent SelectBundleStep_componentChild;
      // With no current component, the child gets no controller, parent or ref name; setRefName
      // below supplies the ref name.
      if (SelectBundleStep_component != null) {
        String SelectBundleStep_childKey = "SelectBundleStep";
        // A child left from an earlier build under "SelectBundleStep" is reused, and only its
        // parameter map is swapped.
        SelectBundleStep_componentChild = builderContext.getOldChildTemplateComponent(SelectBundleStep_childKey);
        if (SelectBundleStep_componentChild == null) {
          SelectBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent(SelectBundleStep_component, SelectBundleStep_childKey, SelectBundleStep_params);
        } else {
          SelectBundleStep_componentChild.setTemplateParameters(SelectBundleStep_params);
        }
      } else {
        SelectBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent(null, null, null, SelectBundleStep_params);
      }
      SelectBundleStep_componentChild.setRefName("SelectBundleStep");
      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      // The child is registered by its template name, which is not necessarily the lookup key.
      if (parent != null) parent.addChildTemplateComponent(SelectBundleStep_componentChild.getTemplateName(), SelectBundleStep_componentChild);
      TemplateComponent.buildTemplateComponent(SelectBundleStep_componentChild, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's parameter building without producing markup. Only the parented branch
   * adds the child to the parent. The parentless branch uses the single-argument constructor and
   * leaves the ref name unset.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
{
      Map<String, Object> SelectBundleStep_params = new StringHashMap();
      SelectBundleStep_params.put("info", (jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      SelectBundleStep_params.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
      SelectBundleStep_params.put("createBundle", ((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
      SelectBundleStep_params.put("callContainer", (jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
      TemplateComponent SelectBundleStep_component = builderContext.getCurrentTemplateComponent();
      TemplateComponent SelectBundleStep_componentChild;
      if (SelectBundleStep_component != null) {
        String SelectBundleStep_childKey = "SelectBundleStep";
        SelectBundleStep_componentChild = builderContext.getOldChildTemplateComponent(SelectBundleStep_childKey);
        if (SelectBundleStep_componentChild != null) {
          SelectBundleStep_componentChild.setTemplateParameters(SelectBundleStep_params);
        } else {
          SelectBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent(SelectBundleStep_component, SelectBundleStep_childKey, SelectBundleStep_params);
        }
        SelectBundleStep_component.addChildTemplateComponent(SelectBundleStep_componentChild.getTemplateName(), SelectBundleStep_componentChild);
      } else {
        SelectBundleStep_componentChild = new jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent(SelectBundleStep_params);
      }
      // Continues the tree build into the child component.
      TemplateComponent.buildComponentTree(SelectBundleStep_componentChild, builderContext);
    }
  }
  /**
   * Returns a new one-argument function on each call. The function passes the given string to
   * StatesBundleImpl.constructor and returns the Entity it produces. The wildcard return type lets
   * callers treat it as accepting a String and yielding some Entity.
   */
  private _FunctionTypes._return_P1_E0 <? extends Entity, ? super String> getBundleCreator() {
    return new _FunctionTypes._return_P1_E0<Entity, String>() {
          @Override
          public Entity invoke(String p) {
            return StatesBundleImpl.constructor(p);
          }
        };
  }
}
