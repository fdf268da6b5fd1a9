/*
 * Renders the users-bundles panel as a div whose only child is a BundlesTab component. That child
 * receives every UsersBundle entity and a closure for creating new ones. renderTemplate writes the
 * markup and builds the child, while doBuildComponentTree sets up the same child without writing
 * any output. Both reuse the child kept from the previous pass when one exists, replacing only its
 * parameter map. createNew supplies the closure passed to the child under "createNew".
 */
package jetbrains.charisma.customfields.complex.user;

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

@SuppressWarnings("unchecked")
public class UsersBundles_HtmlTemplateComponent extends TemplateComponent {
  public UsersBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersBundles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UsersBundles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersBundles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or name given, the template name falls back to "UsersBundles".
   */
  public UsersBundles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersBundles", templateParameters);
  }

  public UsersBundles_HtmlTemplateComponent() {
    super(null, null, "UsersBundles");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter, with the full labeled input name for "usersBundles" as
    // the fallback argument. It is registered as the refresh element id before anything is
    // written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersBundles"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, nothing else is written, not
    // even the wrapper div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      // The cn attribute carries this component's reference path for "usersBundles".
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersBundles"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same key and fallback as the id computed above, and its result is
    // HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundleParameterName", "userBundle");
      // The "bundles" parameter is a query over all UsersBundle entities, with no filter by
      // project or user.
      childTemplateParameters.put("bundles", QueryOperations.queryGetAll("UsersBundle"));
      // Precondition: the current component must be non-null and a UsersBundles component, because
      // this cast and call run before the null check below.
      childTemplateParameters.put("createNew", ((UsersBundles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createNew());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BundlesTab";
        // Reusing the child from the previous render keeps that component instance; only its
        // parameters are swapped for the fresh map.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built standalone, with no controller, parent or
        // name.
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("BundlesTab");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name, which is the key that
        // getOldChildTemplateComponent is queried with when the child was created here as
        // "BundlesTab".
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same child, with identical parameters, only into the component tree. No markup is
    // written and no ref name is set, so edits to the parameter map must be made in both methods.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("bundleParameterName", "userBundle");
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("UsersBundle"));
    childTemplateParameters.put("createNew", ((UsersBundles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createNew());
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
      // Unlike renderTemplate, registration happens inside the non-null branch, directly on
      // currentTemplateComponent.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The detached child uses the single-argument constructor here, not the four-argument one
      // used in renderTemplate.
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent(childTemplateParameters);
    }
    buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Each invoke call constructs a fresh entity through UsersBundleImpl.constructor with the
   * argument "Users". Nothing is created until the closure is invoked.
   */
  public _FunctionTypes._return_P0_E0<? extends Entity> createNew() {
    return new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UsersBundleImpl.constructor("Users");
      }
    };
  }
}
