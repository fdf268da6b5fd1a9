/*
 * Renders a button bar as an HTML unordered list holding a submit link and a fixed "cancel" link,
 * writing markup and indentation into the shared TBuilderContext. The constructors only forward an
 * action controller, parent component, name and parameters to TemplateComponent, using "Buttons"
 * as the name when none is given. The submit label is read from the "submitLabel" template
 * parameter.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Buttons_HtmlTemplateComponent extends TemplateComponent {
  public Buttons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public Buttons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public Buttons_HtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> templateParameters) {
    super(actionController, null, name, templateParameters);
  }

  public Buttons_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, name, templateParameters);
  }

  public Buttons_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Buttons", templateParameters);
  }

  public Buttons_HtmlTemplateComponent() {
    super(null, null, "Buttons");
  }

  /**
   * Each increaseIndent is paired with a later decreaseIndent, so the context's indent level is
   * the same on return as on entry; unbalanced edits would shift the indentation of whatever the
   * caller renders next.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul class=\"buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's reference path for "submitLink", and the id is
    // built from the same key, tying the anchor to that named input.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitLink"));
    builderContext.append("\"");
    // Template parameter attributes are inserted between cn and id, so they land inside the
    // opening tag before it is closed.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The full labeled input name goes through checkId under the "id" attribute and is then
    // HTML-escaped before being placed in the quoted value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"submit-btn\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // With submitLabel "Save" the link reads Save; with the parameter missing (null) or "",
    // isNotEmpty fails and the text falls back to "submit". The result is escaped either way.
    builderContext.append(HtmlStringUtil.html(((isNotEmpty_fakb4t_a0a0e0d0d0a0a(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("submitLabel")))) ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("submitLabel")) : "submit")));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("discardLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("discardLink"))));
      builderContext.append("\"");
      builderContext.append(" class=\"discardButton\"");
      // The discard link's text is fixed and takes no parameter.
      builderContext.append(" href=\"javascript:void(0)\">cancel</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      // This decrease balances the increase made right after the opening ul, so the closing tag
      // lines up with it.
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Null-safe check: null and "" give false, while whitespace such as " " counts as not empty.
   */
  public static boolean isNotEmpty_fakb4t_a0a0e0d0d0a0a(String s) {
    return (s != null) && s.length() > 0;
  }
}
