/*
 * Renders one div wrapper whose only content is a SelectBundleStep child component, fed with every
 * BuildsBundle entity and a callback that creates a new BuildsBundle by name. renderTemplate
 * writes the HTML and builds the child in the same pass. doBuildComponentTree builds the same
 * child without writing output. Both collect the same four child parameters: the "info" and
 * "callContainer" template parameters of the current component, all BuildsBundle entities, and the
 * creator from getBundleCreator. An existing child registered as "SelectBundleStep" is reused with
 * fresh parameters rather than replaced.
 */
package jetbrains.charisma.customfields.complex.build;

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

public class SelectBuildBundleStepContainer_HtmlTemplateComponent extends TemplateComponent {

  public SelectBuildBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBuildBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectBuildBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectBuildBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBuildBundleStepContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBuildBundleStepContainer", templateParameters);
  }

  public SelectBuildBundleStepContainer_HtmlTemplateComponent() {
    super(null, null, "SelectBuildBundleStepContainer");
  }

  /**
   * Writes the wrapper div, then builds the child inside it one indent level deeper, so the
   * child's markup lands between the open and close tags.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins when given; otherwise the id falls back to the component's full
    // labeled input name for the label "sbbsc".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbbsc"));
    // The refresh element id is recorded before the hidden check, so it is set even when
    // tryRenderHidden handles the output and nothing below runs.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id))     {
      return;
    }
    // The open tag carries the component's ref path for "sbbsc" in a cn attribute, the template
    // parameter attributes, and an HTML-escaped id.
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sbbsc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same fallback name as the id computed above, and its result is escaped
    // with HtmlStringUtil.html before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbbsc"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();

    // The parameters are rebuilt on every render, so a reused child always sees the current bundle
    // list and the current info and callContainer values.
    Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
    // Casting the current component to this class throws ClassCastException if some other
    // component is current; a null "info" passes the cast unchanged.
    childTemplateParameters_1.put("info", (ProjectCustomFieldMasterInfo) ((SelectBuildBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    // queryGetAll returns every BuildsBundle entity, so the child can choose among them.
    childTemplateParameters_1.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    // Passed as a callback and not as an entity, so a bundle is only created when the child
    // invokes it with a name.
    childTemplateParameters_1.put("createBundle", ((SelectBuildBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
    childTemplateParameters_1.put("callContainer", (MasterCallContainer) ((SelectBuildBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_1;
    if (currentTemplateComponent_1 != null) {
      final String childTemplateName_1 = "SelectBundleStep";
      // A child left over from an earlier build under the same name is kept and only given new
      // parameters, which keeps its identity across refreshes.
      TemplateComponent oldChildTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
      if (oldChildTemplateComponent_1 == null) {
        childTemplateComponent_1 = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
      } else {
        oldChildTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        childTemplateComponent_1 = oldChildTemplateComponent_1;
      }
    } else {
      // Without a current component the child is made with no controller, parent or name.
      childTemplateComponent_1 = new SelectBundleStep_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
    }
    // The ref name is set on the render path only; doBuildComponentTree does not set it.
    childTemplateComponent_1.setRefName("SelectBundleStep");
    final TemplateComponent currentTemplateComponent_1_1 = builderContext.getCurrentTemplateComponent();
    // The child is registered under its template name only when a current component exists.
    if (currentTemplateComponent_1_1 != null) {
      currentTemplateComponent_1_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    }
    // The child renders into the same builder context, after the indent written above.
    TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);

    builderContext.appendNewLine();

    // Indent is lowered before the closing tag so it lines up with the open tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child as renderTemplate without emitting HTML. When a current component
   * exists, the child is reused or created and then registered. Otherwise it is built from the
   * parameter map alone.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
    childTemplateParameters_1.put("info", (ProjectCustomFieldMasterInfo) ((SelectBuildBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    childTemplateParameters_1.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    childTemplateParameters_1.put("createBundle", ((SelectBuildBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
    childTemplateParameters_1.put("callContainer", (MasterCallContainer) ((SelectBuildBundleStepContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_1;
    if (currentTemplateComponent_1 != null) {
      final String childTemplateName_1 = "SelectBundleStep";
      TemplateComponent oldChildTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
      if (oldChildTemplateComponent_1 != null) {
        oldChildTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        childTemplateComponent_1 = oldChildTemplateComponent_1;
      } else {
        childTemplateComponent_1 = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
      }
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    } else {
      // This fallback uses the map-only constructor, whereas renderTemplate passes explicit nulls.
      childTemplateComponent_1 = new SelectBundleStep_HtmlTemplateComponent(childTemplateParameters_1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
  }

  /**
   * Each invoke call makes a new BuildsBundle entity with the given name through
   * BuildsBundleImpl.constructor. This is the same construction SingleBuildFieldType.createBundle
   * performs.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity, ? super String> getBundleCreator() {
    return new _FunctionTypes._return_P1_E0<Entity, String>() {
      public Entity invoke(String name) {
        return BuildsBundleImpl.constructor(name);
      }
    };
  };
}
