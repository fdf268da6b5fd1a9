/*
 * Renders the "BuildsBundles" page as a div with cn and id attributes that wraps one nested
 * BundlesTab component. The tab gets the parameter name "buildBundle", every BuildsBundle entity,
 * and a function that makes a new bundle named "Builds". renderTemplate writes the HTML and builds
 * the child as it goes. doBuildComponentTree builds the same child without writing output. Both
 * reuse a child left from an earlier pass when the context has one. When made by an action
 * controller, the component starts from an empty parameter map.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundlesTab_HtmlTemplateComponent;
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

public class BuildsBundles_RootHtmlTemplateComponent extends TemplateComponent {
  public BuildsBundles_RootHtmlTemplateComponent(TemplateComponent parentComponent, String templateName, Map<String, Object> rootMap) {
    super(null, parentComponent, templateName, rootMap);
  }

  public BuildsBundles_RootHtmlTemplateComponent(TemplateComponent parentComponent, String templateName) {
    super(null, parentComponent, templateName);
  }

  public BuildsBundles_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> rootMap) {
    super(templateActionController, null, templateName, rootMap);
  }

  public BuildsBundles_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentComponent, String templateName, Map<String, Object> rootMap) {
    super(templateActionController, parentComponent, templateName, rootMap);
  }

  public BuildsBundles_RootHtmlTemplateComponent(Map<String, Object> rootMap) {
    super(null, null, "BuildsBundles", rootMap);
  }

  public BuildsBundles_RootHtmlTemplateComponent() {
    super(null, null, "BuildsBundles");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext
  builderContext) {
    // The refresh id is built from the same labeled input name as the id attribute written below.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildsBundles")});
    setRefreshElementId(elementId);

    // If tryRenderHidden reports that it handled the output, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, elementId)) {
      return;
    }


    // "<div" NodeMacro
    builderContext.appendIndent();
    builderContext.append("<div");

    // "/cn" Attribute
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildsBundles"));
    builderContext.append("\"");

    // The template parameter attributes go between the cn and id attributes of the opening tag.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // "/id" Attribute
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildsBundles")})));
    builderContext.append("\"");

    // ">" CloseNode
    builderContext.append(">");

    builderContext.appendNewLine();

    // The indent rises one level for the child and drops back after it, so the child's lines sit
    // inside the div.
    builderContext.increaseIndent();

    // Nested elements
    builderContext.appendIndent();
    // child template component 'BundlesTab'
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", "buildBundle");
    // Every BuildsBundle entity is queried on each render, with no filter or sort.
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    // The cast requires the context's current component to be of this class. createBundle only
    // hands over a function, so no bundle is made until that function is invoked.
    childTemplateParameters.put("createNew", ((BuildsBundles_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createBundle());
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parent != null) {
      String templateName = "BundlesTab";
      // A child left from a previous pass is reused with the fresh parameters. A new one is made
      // only when none exists.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);

      if (templateComponent == null) {
        templateComponent = new BundlesTab_HtmlTemplateComponent(parent, templateName, childTemplateParameters);
      } else {
        templateComponent.setTemplateParameters(childTemplateParameters);
      }

    } else {
      templateComponent = new BundlesTab_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    templateComponent.setRefName("BundlesTab");
    // The parent is read again, and the child is registered under it only when a parent exists.
    parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    // The child writes its markup here, between the indent changes.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);

    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    // "</div>" ClosingNode
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Mirrors renderTemplate's child handling with the same three parameters but writes no HTML.
   * Here the child is registered with the parent inside the parent branch.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // create all nested components
    // create nested component 'BundlesTab'
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundleParameterName", "buildBundle");
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("BuildsBundle"));
    childTemplateParameters.put("createNew", ((BuildsBundles_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createBundle());
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parent != null) {
      String templateName = "BundlesTab";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        templateComponent = new BundlesTab_HtmlTemplateComponent(parent, templateName, childTemplateParameters);

      }

      parent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      // With no parent, the tab is made from its parameters alone.
      templateComponent = new BundlesTab_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
  }

  /**
   * Each invoke makes and returns a new bundle named "Builds", so invoking it twice makes two
   * bundles.
   */
  private _FunctionTypes._return_P0_E0<? extends Entity> createBundle() {
    return new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return BuildsBundleImpl.constructor("Builds");
      }
    };
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Under an action controller the parameters start as an empty map. Otherwise the base class
    // supplies them.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();

      return rootMap;

    } else {
      return super.initTemplateParameters();
    }
  }
}
