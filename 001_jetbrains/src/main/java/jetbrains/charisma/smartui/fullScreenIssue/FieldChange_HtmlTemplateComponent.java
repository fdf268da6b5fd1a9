/*
 * Writes one field change as a div holding the escaped field name with a colon, followed by the
 * change's own presentation markup. The change is read from the template parameters on each render
 * and must be set, because a missing "change" fails at the first call on it. The indent is raised
 * for the two inner lines and lowered again before the closing tag, so the builder's indent level
 * ends where it started.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders one field change of an issue change: the field name, then the removed and added values
 * as the change presents them. Reads an IssueFieldChange from the "change" template parameter.
 */
public class FieldChange_HtmlTemplateComponent extends TemplateComponent {
  public FieldChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The forms without a parent default the template name to "FieldChange".
   */
  public FieldChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldChange", templateParameters);
  }

  public FieldChange_HtmlTemplateComponent() {
    super(null, null, "FieldChange");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The cast needs an IssueFieldChange; any other object under "change" throws a
    // ClassCastException before anything is written.
    IssueFieldChange change = (IssueFieldChange) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change");
    builderContext.appendIndent();
    // The outer div has no id, and this component sets no refresh element.
    builderContext.append("<div class=\"field-change\">");
    builderContext.appendNewLine();
    // This is paired with decreaseIndent below; dropping either one shifts the indent of
    // everything the builder writes afterwards.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"field-name\">");
    // The field name is HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html(change.getFieldName()));
    // The colon sits outside the escaped name but inside the span.
    builderContext.append(":</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The presentation is markup the change builds from escaped values, so it is written as is.
    builderContext.append(change.getCustomFieldChangePresenation());
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
