/*
 * Renders a div that wraps a single SelectBundleStep child component, which gets the master info,
 * every OwnedFieldBundle entity, a function that creates a bundle from a name, and the call
 * container. renderTemplate writes the HTML, and doBuildComponentTree builds the same child
 * without writing output. Both look up an old child named "SelectBundleStep" first and reuse it
 * with fresh parameters, so the child survives between renders. The child is registered under its
 * template name on the current component, which is where the next pass looks for it.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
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

public class SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent extends TemplateComponent {

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * The parameterless variants use "SelectOwnedFieldBundleStepContainer" as the ref name and have
   * neither a parent nor an action controller.
   */
  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectOwnedFieldBundleStepContainer", templateParameters);
  }

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent() {
    super(null, null, "SelectOwnedFieldBundleStepContainer");
  }

  protected void renderTemplate(final Map<String, Object> $$, final TBuilderContext TBC) {
    // The "id" parameter wins when given; otherwise the labeled input name built from "sofbsc" is
    // used. The same id becomes the refresh element id, so the div can be replaced in place.
    final String __id__ = ParameterUtil.getParameterString("id", TBC.getCurrentTemplateComponent().getFullLabeledInputName("sofbsc"));
    setRefreshElementId(__id__);

    // When tryRenderHidden reports true, neither the div nor the child is written.
    if (tryRenderHidden($$, TBC, __id__)) {
      return;
    }

    TBC.appendIndent();
    TBC.append("<div");
    TBC.append(" cn=\"");
    // The cn attribute carries this component's ref path for "sofbsc".
    TBC.append(TBC.getCurrentTemplateComponent().getRefPath("sofbsc"));
    TBC.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(TBC);

    TBC.append(" id=\"");
    // The id is escaped with html() before it goes into the attribute.
    TBC.append(HtmlStringUtil.html(TBC.checkId("id", TBC.getCurrentTemplateComponent().getFullLabeledInputName("sofbsc"))));
    TBC.append("\"");

    TBC.append(">");
    TBC.appendNewLine();
    TBC.increaseIndent();

    TBC.appendIndent();
    // The child parameters are rebuilt on each render, and "bundles" is a new query over all
    // OwnedFieldBundle entities, so a bundle created since the last render shows up.
    final Map<String, Object> cctp = new StringHashMap<Object>();
    cctp.put("info", (ProjectCustomFieldMasterInfo) ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) TBC.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    cctp.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    // "createBundle" gives the child a function that makes a bundle entity from a name typed by
    // the user.
    cctp.put("createBundle", ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) TBC.getCurrentTemplateComponent()).getBundleCreator());
    cctp.put("callContainer", (MasterCallContainer) ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) TBC.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    TemplateComponent cc = null;
    TemplateComponent ctc = TBC.getCurrentTemplateComponent();
    if (ctc != null) {
      String tn = "SelectBundleStep";
      // An existing child keeps its own state, and only its parameters are replaced; a new child
      // is made with this component as parent.
      cc = TBC.getOldChildTemplateComponent(tn);
      if (cc == null) {
        cc = new SelectBundleStep_HtmlTemplateComponent(ctc, tn, cctp);
      } else {
        cc.setTemplateParameters(cctp);
      }
    } else {
      // With no current component, the child is built detached, with no controller, parent or ref
      // name.
      cc = new SelectBundleStep_HtmlTemplateComponent(null, null, null, cctp);
    }
    // The ref name is set after both branches, so the detached child is named as well.
    cc.setRefName("SelectBundleStep");
    TemplateComponent pc = TBC.getCurrentTemplateComponent();
    if (pc != null) {
      // Registering the child lets getOldChildTemplateComponent find it on the next render.
      pc.addChildTemplateComponent(cc.getTemplateName(), cc);
    }
    // The child writes its markup into the same builder, inside the open div and one indent
    // deeper.
    buildTemplateComponent(cc, TBC);

    TBC.appendNewLine();

    // The indent goes back down before the closing tag so that it lines up with the opening one.
    TBC.decreaseIndent();
    TBC.appendIndent();
    TBC.append("</div>");
    TBC.appendNewLine();
  }

  /**
   * Builds the same child with the same four parameters as renderTemplate but writes no HTML, so
   * the tree and the rendered output agree.
   */
  protected void doBuildComponentTree(final Map<String, Object> $$, final TBuilderContext TBC) {
    final Map<String, Object> cctp = new StringHashMap<Object>();
    cctp.put("info", (ProjectCustomFieldMasterInfo) ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) TBC.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    cctp.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    cctp.put("createBundle", ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) TBC.getCurrentTemplateComponent()).getBundleCreator());
    cctp.put("callContainer", (MasterCallContainer) ((SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent) TBC.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    TemplateComponent cc = null;
    TemplateComponent ctc = TBC.getCurrentTemplateComponent();
    if (ctc != null) {
      String tn = "SelectBundleStep";
      cc = TBC.getOldChildTemplateComponent(tn);
      if (cc != null) {
        cc.setTemplateParameters(cctp);
      } else {
        cc = new SelectBundleStep_HtmlTemplateComponent(ctc, tn, cctp);
      }
      ctc.addChildTemplateComponent(cc.getTemplateName(), cc);
    } else {
      // Without a current component, the child is built from its parameters alone and is not
      // registered anywhere.
      cc = new SelectBundleStep_HtmlTemplateComponent(cctp);
    }
    buildComponentTree(cc, TBC);
  }

  /**
   * Each call returns a new function object, and its invoke passes the name to
   * OwnedFieldBundleImpl.constructor and returns the new entity.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity, ? super String> getBundleCreator() {
    return new _FunctionTypes._return_P1_E0<Entity, String>() {
      @Override
      public Entity invoke(String bundleName) {
        return OwnedFieldBundleImpl.constructor(bundleName);
      }
    };
  }
}
