/*
 * Renders a div for the 'sEE' element and nests one child editor component, named 'te', inside it,
 * handing that child the 'issue' and 'cf' entities taken from this component's own template
 * parameters. renderTemplate writes the markup and builds the child in one pass, while
 * doBuildComponentTree runs the same child lookup without producing any output. In both methods, a
 * child left from an earlier build under the name 'te' is reused and only gets new parameters, so
 * its state carries across renders; otherwise a new SingleSelectorEditor component is created. The
 * static getTemplateComponent applies the same reuse rule to this component itself.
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

public class SingleEnumEditorContainer_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller, parent, name and parameters are
   * given; a missing controller or parent is passed to the base as null, and the name defaults to
   * 'SingleEnumEditorContainer'.
   */
  public SingleEnumEditorContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleEnumEditorContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleEnumEditorContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleEnumEditorContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleEnumEditorContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleEnumEditorContainer", templateParameters);
  }

  public SingleEnumEditorContainer_HtmlTemplateComponent() {
    super(null, null, "SingleEnumEditorContainer");
  }

  @Override
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext _context) {

    // The element id comes from the 'id' parameter, with the full labeled input name of 'sEE'
    // passed along as the fallback value.
    String id = ParameterUtil.<String>getParameterString("id", new Object[] {_context.getCurrentTemplateComponent().getFullLabeledInputName("sEE")});
    // The refresh id is recorded before the hidden check, so it is set even when tryRenderHidden
    // handles the output and the method returns early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, _context, id)) {
      return;
    }
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("sEE"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    // The id goes through checkId with the same default as above and is HTML-escaped before it is
    // written into the attribute.
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("sEE"))));
    _context.append("\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();

    // A fresh map is built on every render, so the child never shares a parameter map with this
    // component; a missing 'issue' or 'cf' parameter just puts null.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("issue", ((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("cf", ((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("cf")));

    TemplateComponent childTemplateComponent;

    TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      final String childTemplateName = "te";
      // Reusing the old 'te' child keeps its state between renders; only its parameters are
      // replaced with the current issue and field.
      childTemplateComponent = _context.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SingleSelectorEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to look up an old child in or to attach to,
      // so a standalone child is created.
      childTemplateComponent = new SingleSelectorEditor_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }

    childTemplateComponent.setRefName("te");
    TemplateComponent parentTemplateComponent = _context.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    // The child renders inside the open div, after the indent already written, and the closing tag
    // follows at the outer indent level.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, _context);
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext _context) {

    // Mirrors the child setup in renderTemplate without writing markup; here the child is
    // registered inside the non-null branch, and the standalone case uses the map constructor.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("issue", ((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("cf", ((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("cf")));

    TemplateComponent childTemplateComponent;

    TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      final String childTemplateName = "te";
      childTemplateComponent = _context.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SingleSelectorEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SingleSelectorEditor_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, _context);
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the old child named templateName when one exists, or else a new instance, and in both
   * cases overwrites its parameters with templateParameters. With no current component the new
   * instance uses the default name 'SingleEnumEditorContainer', not templateName.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext _context, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = _context.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new SingleEnumEditorContainer_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new SingleEnumEditorContainer_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
