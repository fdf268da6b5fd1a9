/*
 * Renders the mobile page header: a themed div holding an optional back button and, when a page
 * selector is given, a script. While that page is shown, the script publishes the neighbouring
 * left and right pages to the client-side mobile object. The parameters "hiddenBackBtn", "left",
 * "right" and "pageSelector" drive the output, and all are read through the builder's current
 * template component. onEnter defaults "hiddenBackBtn" to false, so the Boolean test in
 * renderTemplate has a value to unbox when the parameter was never set.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileHeader_HtmlTemplateComponent extends TemplateComponent {

  public MobileHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileHeader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileHeader", templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent() {
    super(null, null, "MobileHeader");
  }

  /**
   * Only missing entries are filled; a value passed by the including template, including an
   * explicit true, is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hiddenBackBtn") == null) {
      getTemplateParameters().put("hiddenBackBtn", false);
    }
    if (getTemplateParameters().get("to") == null) {
      getTemplateParameters().put("to", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-header\"");
    builderContext.append(" data-theme=\"");
    // The theme comes from MobileUtil and is HTML-escaped because it is placed inside a quoted
    // attribute.
    builderContext.append(HtmlStringUtil.html(MobileUtil.getHeaderTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Casting and negating unboxes the parameter, which would throw NullPointerException on null;
    // the default set in onEnter covers the unset case.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hiddenBackBtn"))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      // cn holds the ref path of the "back2" name within this component, and p0 holds the "left"
      // value converted to text by the typeConvertManager bean and HTML-escaped.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back2"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left"))));
      builderContext.append("\"");
      // Template parameter attributes from the builder context are appended while the opening tag
      // is still unclosed, so they land on the same button.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId produces the id from the full labeled input name for "back2" and the "left" value,
      // and the result is then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back2"), ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button m-btn-decorator m-button\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileHeader.Main_page", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    // No script is emitted without a non-empty pageSelector; when one is present, the branch
    // depends only on whether "left" is null.
    if (isNotEmpty_d1z884_a0a0b0f0b0b((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageSelector"))) {
      // With a left page, the pageshow handler re-enables every disabled button in the document
      // and stores both page values, and the pagehide handler clears both. For example,
      // pageSelector "#p", left "a" and right "b" yield a pageshow handler that sets leftPage to
      // "a" and rightPage to "b".
      if (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left")) != null) {
        builderContext.appendIndent();
        builderContext.append("<script type=\"text/javascript\"");
        // LinkUtil.DEFER_STRING is added to the script tag's attributes before the tag is closed.
        builderContext.append(LinkUtil.DEFER_STRING);
        builderContext.append(">");
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(\"");
        // The selector passes through JsStringUtil.stringLiteral before it is placed between the
        // double quotes written around it.
        builderContext.append(JsStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageSelector")));
        builderContext.append("\").live(\"pageshow\", function (event, ui) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("$(\"button[disabled]\").removeAttr(\"disabled\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.leftPage = \"");
        builderContext.append(JsStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left")));
        builderContext.append("\";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.rightPage = \"");
        builderContext.append(JsStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("right")));
        builderContext.append("\";");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}).live(\"pagehide\", function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.leftPage = null;");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.rightPage = null;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("</script>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<script type=\"text/javascript\"");
        builderContext.append(LinkUtil.DEFER_STRING);
        builderContext.append(">");
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(\"");
        builderContext.append(JsStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageSelector")));
        builderContext.append("\").live(\"pageshow\", function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.leftPage = null;");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.rightPage = \"");
        builderContext.append(JsStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("right")));
        builderContext.append("\";");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}).live(\"pagehide\", function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.leftPage = null;");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.instance.rightPage = null;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("</script>");
        builderContext.appendNewLine();
      }
    }
    // Closes the header div and undoes the indent opened after its start tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * True only for a non-null string of length one or more, so an empty pageSelector skips the
   * script entirely.
   */
  public static boolean isNotEmpty_d1z884_a0a0b0f0b0b(String str) {
    return str != null && str.length() > 0;
  }

}
