/*
 * Renders the owned-field bundles panel: a div identified by the labeled input name
 * ownedFieldsBundles that wraps a shared BundlesTab child template. renderTemplate and
 * doBuildComponentTree both give the child the same three parameters: the fixed bundle parameter
 * name, all OwnedFieldBundle entities, and a factory closure from createBundle. If the builder
 * context still holds a BundlesTab child from the previous build, that instance is reused and only
 * its parameters are replaced; otherwise a new one is constructed. renderTemplate writes HTML,
 * while doBuildComponentTree only rebuilds the component hierarchy.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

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

public class OwnedFieldsBundles_HtmlTemplateComponent extends TemplateComponent {

  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The root-level constructors, which have no controller and no parent, use OwnedFieldsBundles as
   * the template name.
   */
  public OwnedFieldsBundles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OwnedFieldsBundles", templateParameters);
  }

  public OwnedFieldsBundles_HtmlTemplateComponent() {
    super(null, null, "OwnedFieldsBundles");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Builds the element id from this component's full labeled input name and records it as the
    // element to refresh.
    String refreshElementId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldsBundles")});
    setRefreshElementId(refreshElementId);
    // If tryRenderHidden reports that it handled the output, the div and the child are both
    // skipped.
    if (tryRenderHidden(rootMap, builderContext, refreshElementId)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    {
    builderContext.append(" cn=\"");
    // cn carries the reference path to ownedFieldsBundles within the component tree.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownedFieldsBundles"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The same id that was used as the refresh id, passed through checkId and HTML-escaped before
    // it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldsBundles")})));
    builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    // The child's output is indented one level deeper. The decreaseIndent before the closing tag
    // restores the level, so the two calls must stay paired.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("bundleParameterName", "ownedFieldBundle");
      // The full OwnedFieldBundle set is queried again on every render, so bundles added since the
      // last render appear.
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
      // The cast assumes the current template component is this class. The closure is passed
      // without being called, so a bundle is created only if the child invokes it.
      childTemplateParameters.put("createNew", ((OwnedFieldsBundles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createBundle());

      TemplateComponent newTemplateComponent;
      TemplateComponent oldParentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentTemplateComponent != null) {
        String templateName = "BundlesTab";
        // Looks up the child kept from the previous build under the name BundlesTab. If one is
        // found, only its parameters are swapped for the fresh ones.
        TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (oldTemplateComponent != null) {
          newTemplateComponent = oldTemplateComponent;
          newTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          newTemplateComponent = new BundlesTab_HtmlTemplateComponent(oldParentTemplateComponent, templateName, childTemplateParameters);
        }
      } else {
        // Without a current component, the child is built with no controller, no parent and no
        // name.
        String templateName2 = null;
        TemplateActionController templateActionController2 = null;
        TemplateComponent oldTemplateComponent2 = null;
        newTemplateComponent =  new BundlesTab_HtmlTemplateComponent(templateActionController2, oldTemplateComponent2, templateName2, childTemplateParameters);
      }
      // Sets the ref name and registers the child under its template name. That name is the key
      // getOldChildTemplateComponent is asked for on the next build.
      newTemplateComponent.setRefName("BundlesTab");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      // Renders the child's HTML into the same builder context, inside the still-open div.
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
      // Builds exactly the parameters renderTemplate builds. Change both together, or a reused
      // child will get different parameters depending on which path ran last.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("bundleParameterName", "ownedFieldBundle");
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
      childTemplateParameters.put("createNew", ((OwnedFieldsBundles_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createBundle());

      TemplateComponent newTemplateComponent;
      TemplateComponent oldParentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (oldParentTemplateComponent != null) {
        String templateName = "BundlesTab";
        TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (oldTemplateComponent != null) {
          newTemplateComponent = oldTemplateComponent;
          newTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          newTemplateComponent = new BundlesTab_HtmlTemplateComponent(oldParentTemplateComponent, templateName, childTemplateParameters);
        }
        // Unlike renderTemplate, this path sets no ref name and registers the child only when a
        // parent exists.
        oldParentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        // With no parent, the child is created through its parameters-only constructor.
        newTemplateComponent = new BundlesTab_HtmlTemplateComponent(childTemplateParameters);
      }
      // Builds only the component hierarchy; no HTML is written.
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
  }

  /**
   * Returns a closure rather than a bundle. Each call to invoke constructs a new bundle by passing
   * Subsystems to OwnedFieldBundleImpl.constructor.
   */
  public _FunctionTypes._return_P0_E0<? extends Entity> createBundle() {
    return new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return OwnedFieldBundleImpl.constructor("Subsystems");
      }
    };
  }
}
