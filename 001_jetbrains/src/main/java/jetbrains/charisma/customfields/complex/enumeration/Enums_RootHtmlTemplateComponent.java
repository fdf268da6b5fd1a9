/*
 * Renders the administration block for enumeration bundles as one div that wraps a BundlesTab
 * child template. Both renderTemplate and doBuildComponentTree give the child the same three
 * parameters: the bundle request parameter name, all EnumFieldsBundle entities, and a closure that
 * creates a new bundle. renderTemplate writes the markup and builds the child;
 * doBuildComponentTree only builds the component tree. Both reuse a child left from an earlier
 * pass when the builder context has one, giving it fresh parameters instead of recreating it.
 */
package jetbrains.charisma.customfields.complex.enumeration;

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

public class Enums_RootHtmlTemplateComponent extends TemplateComponent {

  public Enums_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Enums_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Enums_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Enums_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Enums_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Enums", templateParameters);
  }

  public Enums_RootHtmlTemplateComponent() {
    super(null, null, "Enums");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The id is read through ParameterUtil from "id" and the full labeled input name of
    // "enumsBundles", and is set as the refresh element before tryRenderHidden, which ends
    // rendering early when it returns true.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumsBundles"));
    setRefreshElementId(id);
    if (tryRenderHidden(templateParameters, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumsBundles"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same key and labeled name used for the id above, and its result passes
    // through HtmlStringUtil.html before it is written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumsBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The same three entries are built in doBuildComponentTree.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", EnumFieldsBundleImpl.BUNDLE_PARAMETER_NAME);
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
    // The cast relies on the current component being this Enums component; createEnum only returns
    // a closure, so no bundle exists until the child invokes it.
    childTemplateParameters.put("createNew", ((Enums_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEnum());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      // Reusing the child from an earlier pass keeps it in place; a new BundlesTab under this
      // component is made only when none is found.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent, so a detached BundlesTab is created and
      // given its parameters afterwards.
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("BundlesTab");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child is built while the div is still open, so its markup sits one indent level deeper,
    // before the closing tag.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", EnumFieldsBundleImpl.BUNDLE_PARAMETER_NAME);
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
    childTemplateParameters.put("createNew", ((Enums_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEnum());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else
    {
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Each invocation of the returned closure constructs a new bundle through
   * EnumFieldsBundleImpl.constructor with the reference name "Enum".
   */
  private _FunctionTypes._return_P0_E0<? extends Entity> createEnum() {
    return new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return (EnumFieldsBundleImpl.constructor("Enum"));
      }
    };
  }

  /**
   * When an action controller drives this component, it starts from an empty parameter map rather
   * than the superclass's parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    final Map<String, Object> templateParameters;
    TemplateActionController action = templateActionController;
    if (action != null) {
      templateParameters = new StringHashMap();
      return templateParameters;
    }
    return super.initTemplateParameters();
  }
}
