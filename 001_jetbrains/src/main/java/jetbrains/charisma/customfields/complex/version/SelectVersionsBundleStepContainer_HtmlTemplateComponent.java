/*
 * Renders the step of a custom-field master dialog that lets the user pick or create a project
 * versions bundle, by wrapping a reusable SelectBundleStep child in its own div. The outer
 * component passes four values down to the child: its "info" and "callContainer" template
 * parameters, every ProjectVersionsBundle entity, and a function that creates a new versions
 * bundle from a name. renderTemplate writes the HTML and builds the child as it goes, while
 * doBuildComponentTree sets up the same child without output. Both methods reuse the child left
 * from a previous pass when the context still holds it, so its state survives a refresh.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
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

public class SelectVersionsBundleStepContainer_HtmlTemplateComponent extends TemplateComponent {

  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "SelectVersionsBundleStepContainer", templateParameters);
  }

  public SelectVersionsBundleStepContainer_HtmlTemplateComponent() {
    super(null, null, "SelectVersionsBundleStepContainer");
  }

  /**
   * Writes the wrapper div, then the child step inside it, then the closing tag, using the
   * builder's indent level so the child's markup is nested one level deeper.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to this component's full labeled input name for label "svbsc" unless
    // an "id" parameter is given, and the same id is registered as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("svbsc"));
    setRefreshElementId(id);
    // When the component is rendered hidden, the helper has already produced the output, so
    // nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();

    builderContext.append("<div");
    {
      // The cn attribute holds the component's reference path for "svbsc", which links the element
      // back to this component.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("svbsc"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      // The id goes through checkId and is HTML-escaped before being put into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("svbsc"))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    // Child Template Element
    {
      // These same four parameters are built in doBuildComponentTree; a change made here needs the
      // same change there, or the tree-building pass and the rendering pass give the child
      // different inputs.
      final Map<String, Object> templateParameters = new StringHashMap<Object>();
      templateParameters.put("info", ((ProjectCustomFieldMasterInfo)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      // The bundle list is a query over all ProjectVersionsBundle entities, not only those tied to
      // the current project.
      templateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
      // Each call returns a new creator object, so the child gets a fresh function on every pass.
      templateParameters.put("createBundle", ((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
      templateParameters.put("callContainer", ((MasterCallContainer)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer")));
      {
        TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent ;
        if (templateComponent != null) {
          final String name = "SelectBundleStep";
          // A child with this name from a previous build is reused and only receives the new
          // parameters, which keeps any state it holds.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(name);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(templateComponent, name, templateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(templateParameters);
          }
        } else {
          // With no current component there is no parent to attach to, so a free-standing child is
          // made and given the parameters afterwards.
          childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(templateParameters);
        }
        childTemplateComponent.setRefName("SelectBundleStep");
        // The child is registered with its parent under its template name only when a current
        // component exists.
        TemplateComponent templateComponent1 = builderContext.getCurrentTemplateComponent();
        if (templateComponent1 != null) {
          templateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        // Builds and renders the child into the same builder context, so its markup lands inside
        // the open div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }

    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing any markup, using the same reuse-or-create
   * rule as renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> templateParameters = new StringHashMap<Object>();
    templateParameters.put("info", ((ProjectCustomFieldMasterInfo)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
    templateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
    templateParameters.put("createBundle", ((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
    templateParameters.put("callContainer", ((MasterCallContainer)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer")));
    {
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent ;
      if (templateComponent != null) {
        final String name = "SelectBundleStep";
        // Reuses the earlier child when one exists; otherwise a new child is created with this
        // component as its parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(name);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(templateComponent, name, templateParameters);
        }
        // Attaching the child here, in both the reused and the new case, keeps it findable as an
        // old child on the next build.
        templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is created with only its parameters and is not
        // attached to anything.
        childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * The returned function makes a new ProjectVersionsBundle entity through
   * ProjectVersionsBundleImpl.constructor for each name it receives.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity ,  ? super String> getBundleCreator() {
    return new _FunctionTypes._return_P1_E0<Entity, String>() {

      public Entity invoke(String name) {
        return ProjectVersionsBundleImpl.constructor(name);
      }
    };
  }
}
