/*
 * Renders the step that chooses a default owned-field bundle, wrapping the shared
 * SelectDefaultBundleStep template in a div identified by the labeled input name sdofbs. The step
 * forwards its own info and callContainer parameters to the child and adds the list of all
 * OwnedFieldBundle entities. renderTemplate writes the HTML and renders the child inline;
 * doBuildComponentTree rebuilds the same parent-child link without writing output. Both paths
 * reuse an existing child of that name from the builder context when one is present, replacing its
 * parameters.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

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

public class SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent extends TemplateComponent {

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // The root-level constructors fall back to SelectDefaultOwnedFieldBundleStep as the template
    // name.
    super(null, null, "SelectDefaultOwnedFieldBundleStep", templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultOwnedFieldBundleStep");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from this component's full labeled input name for sdofbs and doubles as the
    // element to refresh.
    String refreshElementId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdofbs")});
    setRefreshElementId(refreshElementId);
    // When tryRenderHidden has already produced the output, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, refreshElementId)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    {
    builderContext.append(" cn=\"");
    // cn holds the reference path to sdofbs within the component tree.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdofbs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId and HTML-escaped before it is placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdofbs")})));
    builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indents the child one level. The matching decreaseIndent after the child keeps the nesting
    // balanced.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // info and callContainer are read from this component's own parameters and passed on
      // unchanged. A cast throws if an entry holds another type, while a missing entry is passed
      // as null.
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", (MasterCallContainer)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
      // The bundles are queried afresh on every render, so the list includes bundles created since
      // the previous one.
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));

      TemplateComponent newTemplateComponent;
      TemplateComponent oldParentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentTemplateComponent != null) {
        String templateName = "SelectDefaultBundleStep";
        // Reuses the child from the previous build registered under SelectDefaultBundleStep,
        // giving it the newly built parameters.
        TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (oldTemplateComponent != null) {
          newTemplateComponent = oldTemplateComponent;
          newTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          newTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(oldParentTemplateComponent, templateName, childTemplateParameters);
        }
      } else {
        // With no current component, the child is created without a controller, a parent or a
        // template name.
        String templateName2 = null;
        TemplateActionController templateActionController2 = null;
        TemplateComponent oldTemplateComponent2 = null;
        newTemplateComponent =  new SelectDefaultBundleStep_HtmlTemplateComponent(templateActionController2, oldTemplateComponent2, templateName2, childTemplateParameters);
      }
      // Sets the ref name and registers the child under its template name, the key used by
      // getOldChildTemplateComponent on the next build.
      newTemplateComponent.setRefName("SelectDefaultBundleStep");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      // Renders the child's markup into the shared builder context before the div is closed.
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }
    // Closes the wrapper div at the indentation level that was used when it was opened.
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Same three parameters as the render path, read here without the extra TemplateComponent
      // cast. Keep the two paths in step.
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", (MasterCallContainer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));

      TemplateComponent newTemplateComponent;
      TemplateComponent oldParentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentTemplateComponent != null) {
        String templateName = "SelectDefaultBundleStep";
        TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (oldTemplateComponent != null) {
          newTemplateComponent = oldTemplateComponent;
          newTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          newTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(oldParentTemplateComponent, templateName, childTemplateParameters);
        }
        // The child is attached to the parent only on this branch. No ref name is set here, unlike
        // in renderTemplate.
        oldParentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        // Without a parent, the parameters-only constructor of the shared step is used.
        newTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(childTemplateParameters);
      }
      // Builds only the component tree for the child; no markup is written.
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
  }
}
