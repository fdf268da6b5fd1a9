/*
 * Renders the captcha part of a form as two table rows. The first row holds an empty cell, an
 * empty "recaptcha_image" div and a reload link; the second holds a localized label and the
 * "recaptcha_response_field" text input. After the rows it appends HTML produced by the
 * captchaConfigAux bean for the "tabIndex" template parameter. It also emits a script into the
 * JavaScript content block that binds the reload link to window.Recaptcha.reload(), but only when
 * that global exists.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CustomCaptcha_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor forwards to TemplateComponent, passing null for the controller or parent it
   * does not take; the two without a ref name use "CustomCaptcha".
   */
  public CustomCaptcha_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public CustomCaptcha_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public CustomCaptcha_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> templateParameters) {
    super(controller, null, refName, templateParameters);
  }

  public CustomCaptcha_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, refName, templateParameters);
  }

  public CustomCaptcha_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomCaptcha", templateParameters);
  }

  public CustomCaptcha_HtmlTemplateComponent() {
    super(null, null, "CustomCaptcha");
  }

  /**
   * Markup is written in order, and each increaseIndent is matched by a decreaseIndent before the
   * closing tag so later output keeps its indentation.
   */
  protected void renderTemplate(Map<String, Object> __parameters, TBuilderContext __ctx) {

    __ctx.appendIndent();
    __ctx.append("<tr>");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    __ctx.append("<td></td>");
    __ctx.appendNewLine();

    __ctx.appendIndent();
    __ctx.append("<td>");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    __ctx.append("<div");
    __ctx.append(" class=\"");
    // The class attribute is the short id that InlineClassIdMap assigns to this element's inline
    // style key.
    __ctx.append(InlineClassIdMap.getInstance().getId("CustomCaptcha_8qhp99_a0a0a0a0b0a0"));
    __ctx.append("\"");
    __ctx.append(" id=\"recaptcha_image\"");
    __ctx.append(">");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    // Only an indented empty line is written inside the div; nothing in this template fills it.
    __ctx.appendIndent();
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</div>");
    __ctx.appendNewLine();

    // link that reloads the captcha image, wired up by the script below
    __ctx.appendIndent();
    __ctx.append("<a");
    __ctx.append(" cn=\"");
    // The cn attribute carries this component's ref path for "reloadCaptcha"; the script below
    // uses the same name to find the link's widget id.
    __ctx.append(__ctx.getCurrentTemplateComponent().getRefPath("reloadCaptcha"));
    __ctx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__ctx);
    __ctx.append(" id=\"");
    __ctx.append(HtmlStringUtil.html(__ctx.checkId("id", new Object[]{__ctx.getCurrentTemplateComponent().getFullLabeledInputName("reloadCaptcha")})));
    __ctx.append("\"");
    __ctx.append(" class=\"");
    __ctx.append(InlineClassIdMap.getInstance().getId("CustomCaptcha_8qhp99_a1a0a0b0b0a0"));
    __ctx.append("\"");
    __ctx.append(" href=\"");
    // javascript:void(0) keeps a click from navigating; the script below supplies the click
    // behavior.
    __ctx.append(HtmlStringUtil.html("javascript:void(0)"));
    __ctx.append("\">");

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomCaptcha.Reload", __ctx, new Object[]{});

    __ctx.append("</a>");
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</td>");
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</tr>");
    __ctx.appendNewLine();

    __ctx.appendIndent();
    __ctx.append("<tr>");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    __ctx.append("<td>");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    // The label's for value matches the fixed id and name of the input below.
    __ctx.append("<label class=\"loginLabel\" for=\"");
    __ctx.append("recaptcha_response_field");
    __ctx.append("\">");

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomCaptcha.Enter_the_two_words", __ctx, new Object[]{});

    __ctx.append("</label>");
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</td>");
    __ctx.appendNewLine();

    __ctx.appendIndent();
    __ctx.append("<td>");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    __ctx.append("<input id=\"");
    // The id goes through checkId and HTML escaping, while the name stays the literal
    // "recaptcha_response_field".
    __ctx.append(HtmlStringUtil.html(__ctx.checkId("recaptcha_response_field", new Object[0])));
    __ctx.append("\" name=\"");
    __ctx.append("recaptcha_response_field");
    __ctx.append("\" type=\"text\" class=\"jt-input login-input\"");
    __ctx.append("/>");
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</td>");
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</tr>");
    __ctx.appendNewLine();

    __ctx.appendIndent();
    // The "tabIndex" template parameter is cast to Integer, so a value of any other type throws
    // ClassCastException; the returned HTML is appended without escaping.
    __ctx.append(((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).getHtml((Integer) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("tabIndex")));
    __ctx.appendNewLine();

    __ctx.appendIndent();
    __ctx.appendNewLine();

    // Everything up to endContentBlock goes to the "__JAVASCRIPT_CONTENT__" block rather than into
    // the table markup, so the two calls must stay paired.
    __ctx.startContentBlock("__JAVASCRIPT_CONTENT__");

    __ctx.appendIndent();
    __ctx.append("var reCaptacha = window.Recaptcha;");
    __ctx.appendNewLine();

    __ctx.appendIndent();
    // When window.Recaptcha is absent, no click handler is bound and show() is never called.
    __ctx.append("if (reCaptacha) {");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    __ctx.append("$(cr.findGlobal(\"");
    // JsStringUtil.stringLiteral turns the link's widget id into a JavaScript string literal for
    // cr.findGlobal.
    __ctx.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__ctx.getCurrentTemplateComponent(), "reloadCaptcha"))));
    __ctx.append("\", [])).click(function () {");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    __ctx.append("reCaptacha.reload();");
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("}).show();");
    __ctx.appendNewLine();

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("}");
    __ctx.appendNewLine();

    __ctx.appendNewLine();

    __ctx.endContentBlock();

  }
}
