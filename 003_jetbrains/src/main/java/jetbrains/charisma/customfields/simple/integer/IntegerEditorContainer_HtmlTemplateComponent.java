/*
 * Renders an HTML container div for an integer custom field of an issue and nests an IntegerEditor
 * child template, named "te", inside it. renderTemplate writes the opening div, builds and renders
 * the child, adds a shader span and closes the div. doBuildComponentTree sets up the same child in
 * the component tree but writes no markup. Both paths reuse an old child of the same name when the
 * builder context still holds one. Both read the "issue" and "cf" entries from this component's
 * template parameters.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IntegerEditorContainer_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take no template name use "IntegerEditorContainer", and any controller or
   * parent not supplied is passed to the base class as null.
   */
  public IntegerEditorContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IntegerEditorContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IntegerEditorContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IntegerEditorContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IntegerEditorContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IntegerEditorContainer", templateParameters);
  }

  public IntegerEditorContainer_HtmlTemplateComponent() {
    super(null, null, "IntegerEditorContainer");
  }

  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is set as the refresh element before the hidden check, so it is recorded even when
    // tryRenderHidden ends rendering early.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intField")});
    setRefreshElementId(id);
    // When the component renders hidden, nothing below runs, so neither the div nor the child
    // editor is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "intField" as returned, without the HTML escaping
    // applied to the id below.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("intField"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same labeled input name used for the refresh id, and its result is
    // HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intField"))));
    builderContext.append("\"");
    builderContext.append(" class=\"attribute cf-int ");
    // The issue entity is checked for PRIVATE_UPDATE access, and without it the class becomes
    // "attribute cf-int disabled"; with access it stays "attribute cf-int " with a trailing space.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    // This indent increase is balanced by the decrease after the child block, so the child's
    // markup is indented one level inside the div.
    builderContext.increaseIndent();
    {
      // The child gets a fresh map holding only "issue" and "cf"; other parameters of this
      // component are not passed down.
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "te";
        // An old child named "te" is kept and only its parameters are replaced; otherwise a new
        // IntegerEditor is created with the current component as parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IntegerEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created standalone with no parent and receives
        // its parameters afterwards.
        childTemplateComponent = new IntegerEditor_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("te");

      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        // The child is registered under its template name so a later render can find it again via
        // getOldChildTemplateComponent.
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // The child writes its markup into the same builder context, so it appears inside the div
      // just before the shader span.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // This mirrors the child setup in renderTemplate with some differences: registration happens
      // only inside the non-null branch, the parentless case uses the parameter constructor, and
      // no ref name is set.
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "te";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IntegerEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IntegerEditor_HtmlTemplateComponent(childTemplateParameters);
      }
      // The child's tree is built recursively, but this component itself appends no text here.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * The method returns the old child of the given name if the builder context still holds one,
   * otherwise a new container. A new container gets the current component as parent, or none when
   * there is no current component. In every case the given parameters replace the component's
   * existing ones, and the component is not added as a child here.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IntegerEditorContainer_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IntegerEditorContainer_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
