/*
 * Renders an HTML div that wraps a nested multi-selector editor for an issue's custom field, and
 * builds the matching component tree. renderTemplate writes the opening div with a cn attribute
 * taken from the ref path of "mEE" and an id. It then creates or reuses a child component named
 * "te", gives it the "issue" and "cf" parameters read from the current component, and builds that
 * child inside the div before closing it. doBuildComponentTree sets up the same child without
 * writing any markup. Both paths, and the static factory, reuse a child already registered under
 * the same name when a current component exists.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

// class container of template MultiEnumEditorContainer
public class MultiEnumEditorContainer_HtmlTemplateComponent extends TemplateComponent {
  public MultiEnumEditorContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiEnumEditorContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MultiEnumEditorContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiEnumEditorContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no action controller or parent, named after the template itself.
   */
  public MultiEnumEditorContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiEnumEditorContainer", templateParameters);
  }

  public MultiEnumEditorContainer_HtmlTemplateComponent() {
    super(null, null, "MultiEnumEditorContainer");
  }

  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter, with the full labeled input name for "mEE" passed
    // along. It is recorded as the refresh element, so a later partial refresh targets this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mEE")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written for this
    // component.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mEE"));
    builderContext.append("\"");
    // Template parameters become extra attributes on the div, written before its id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped here; checkId gets the same fallback name that the refresh id was
    // computed from.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mEE"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The child receives only the issue and cf entities from this component. A missing key yields
    // null, and a value that is not an Entity fails the cast.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"));
    TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, a child previously registered as "te" gets fresh parameters and is
    // reused, so its state survives re-rendering. If there is none, a new child is created under
    // that name.
    if (templateComponent != null) {
      String templateName = "te";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent == null) childTemplateComponent = new MultiSelectorEditor_HtmlTemplateComponent(templateComponent, templateName, childTemplateParameters);
      else childTemplateComponent.setTemplateParameters(childTemplateParameters);

    } else {
      // Without a current component there is nothing to reuse, so a default-named editor is
      // created and given the parameters afterwards.
      childTemplateComponent = new MultiSelectorEditor_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("te");
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    // Registering the child under its template name is what lets the next render find it through
    // getOldChildTemplateComponent.
    if (parent != null) parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    // The child writes its own markup at this point, inside the open div and at the increased
    // indent.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
  }

  /**
   * Repeats renderTemplate's create-or-reuse logic for the child, but only builds the tree and
   * writes no markup. With no current component, the child is built through the parameter-taking
   * constructor, so it keeps its default template name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"));
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (parent != null) {
      String templateName = "te";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) childTemplateComponent.setTemplateParameters(childTemplateParameters);
      else childTemplateComponent = new MultiSelectorEditor_HtmlTemplateComponent(parent, templateName, childTemplateParameters);
      parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

    } else childTemplateComponent = new MultiSelectorEditor_HtmlTemplateComponent(childTemplateParameters);
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Empty: this container populates no bindings itself.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Factory for enclosing templates: under a current component it reuses an existing child named
   * templateName or creates a new one, and otherwise it creates a default-named one. In each case
   * the given parameters replace the component's own. Registering the result with the parent is
   * left to the caller.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) templateComponent = new MultiEnumEditorContainer_HtmlTemplateComponent(parentTemplateComponent, templateName);
    } else {
      templateComponent = new MultiEnumEditorContainer_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
