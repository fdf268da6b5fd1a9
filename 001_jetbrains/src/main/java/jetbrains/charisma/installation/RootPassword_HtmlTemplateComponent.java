/*
 * Renders the root-account password form and checks its two inputs on the server. renderTemplate
 * writes an outer div, a fieldset with a localized title and explanation, and two password inputs.
 * Each input registers a BoundValue whose populator writes the submitted text back into
 * newPassword or newPasswordConfirmed. checkRootPassword reads those two fields, so they must be
 * filled first, either by the populators or by the append$/set$ methods. It then queues JavaScript
 * command responses that highlight or clear the matching widgets, and returns true only when both
 * values are non-empty and equal.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RootPassword_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Value bound to the rootPassword2 input. It stays null until append$NewPassword,
   * set$NewPassword or the input's populator assigns it, and checkRootPassword treats null as
   * empty.
   */
  private String newPassword;

  /**
   * Value bound to the confirmRootPassword input, filled the same way as newPassword and compared
   * against it in checkRootPassword.
   */
  private String newPasswordConfirmed;

  /**
   * Each constructor passes its arguments to TemplateComponent and puts null for the controller or
   * the parent where it is not given.
   */
  public RootPassword_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fullName, Map<String, Object> templateParams) {
    super(null, parentTemplateComponent, fullName, templateParams);
  }

  public RootPassword_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fullName) {
    super(null, parentTemplateComponent, fullName);
  }

  public RootPassword_HtmlTemplateComponent(TemplateActionController templateActionController, String fullName, Map<String, Object> templateParams) {
    super(templateActionController, null, fullName, templateParams);
  }

  public RootPassword_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String fullName, Map<String, Object> templateParams) {
    super(templateActionController, parentTemplateComponent, fullName, templateParams);
  }

  /**
   * Components built without a full name get the fixed name "RootPassword".
   */
  public RootPassword_HtmlTemplateComponent(Map<String, Object> templateParams) {
    super(null, null, "RootPassword", templateParams);
  }

  public RootPassword_HtmlTemplateComponent() {
    super(null, null, "RootPassword");
  }

  /**
   * Returns this so the setters can be chained, for example new
   * RootPassword_HtmlTemplateComponent().append$NewPassword("a").append$NewPasswordConfirmed("a").
   */
  public RootPassword_HtmlTemplateComponent append$NewPassword(String param) {
    this.newPassword = param;
    return this;
  }

  public RootPassword_HtmlTemplateComponent append$NewPasswordConfirmed(String param) {
    this.newPasswordConfirmed = param;
    return this;
  }

  /**
   * Writes the markup through builderContext with nested indentation. Every increaseIndent has a
   * matching decreaseIndent before the closing tag at the same level, so a new nesting level needs
   * both calls.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer element id is worked out and stored as the refresh element before tryRenderHidden
    // runs, so the hidden path also knows this id.
    String id0 = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"));
    setRefreshElementId(id0);
    // When tryRenderHidden reports that it handled the output, none of the form markup is written.
    if (tryRenderHidden(rootMap, builderContext, id0)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path of the named element, and the id passes through
    // checkId and then HtmlStringUtil.html before it is embedded in the attribute.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPassword"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPwdFieldSet"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPwdFieldSet"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label class=\"admin-settings-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SetupContent.RootPassword.Label", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RootPassword.This_password_will_be_used_for_the_default_user_account_{root}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext context) {
        context.append("<span class=\"bold\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RootPassword.root", context);
        context.append("</span>");
      }
    });
    builderContext.appendIndent();
    // First label and input pair; it alone carries a 20px top margin that separates it from the
    // explanation text.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(" style=\"margin-top: 20px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPassword2Label"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword2Label"))));
    builderContext.append("\"");
    // The for attribute is built from the same labeled name, rootPassword2, that the input below
    // uses for its id, which ties the label to that input.
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword2")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RootPassword.Set_root_password", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the labeled input name as returned by
    // getParameterStringWithPostDirect, escaped for HTML.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword2"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPassword2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword2"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // registerInputValue gets a BoundValue that wraps the current newPassword and a populator,
    // together with the posted value read with getParameterStringWithPost. Its result goes through
    // wrapPasswordValue and HTML escaping into the value attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.newPassword, new ValuePopulator() {
      @Override
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        // The raw BoundValue is cast to String, and getParameterValue(String.class) supplies the
        // text that replaces the field on the outer instance.
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        RootPassword_HtmlTemplateComponent.this.newPassword = (String) typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword2"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // Closes the first pair's indent level before the second pair opens at the same depth.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Second pair, the same as the first but for the confirmation input and without the top
    // margin.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPasswordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPasswordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RootPassword.Confirm_root_password", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPassword"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // Same binding as the first input, but the populator writes into newPasswordConfirmed.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.newPasswordConfirmed, new ValuePopulator() {
      @Override
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        RootPassword_HtmlTemplateComponent.this.newPasswordConfirmed = (String) typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Unwinds the three remaining indent levels (fieldset, wrapper div, outer div) in reverse
    // order of opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Runs three checks in order and stops at the first failure. Each check that passes queues an
   * unHighlight, which clears any earlier error on that widget. For example, with "abc" and "abd"
   * it clears rootPassword2, clears confirmRootPassword, then highlights confirmRootPassword with
   * the mismatch message and returns false. With an empty newPassword only the highlight on
   * rootPassword2 is queued, and the confirmation widget is left as it was.
   */
  public boolean checkRootPassword() {
    if (isNewPasswordEmpty(this.newPassword)) {
      // The script is built by ContentBuilder.toString with this component as context. The widget
      // id and the localized message pass through JsStringUtil.stringLiteral because they are
      // placed inside double-quoted JavaScript strings.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext context) {
          context.appendIndent();
          context.appendIndent();
          context.append("cr.findGlobal(\"");
          context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "rootPassword2"))));
          context.append("\", []).highlight(\"");
          context.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
          context.append("\");");
          context.appendNewLine();
          context.appendNewLine();
        }
      }, false, this)));
      return false;
    }
    // Reached only when newPassword is non-empty, so its earlier error marker is removed.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext context) {
        context.appendIndent();
        context.appendIndent();
        context.append("cr.findGlobal(\"");
        context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "rootPassword2"))));
        context.append("\", []).unHighlight();");
        context.appendNewLine();
        context.appendNewLine();
      }
    }, false, this)));
    // The confirmation is checked only after the first field passed.
    if (isNewPasswordConfirmedEmpty(this.newPasswordConfirmed)) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext context) {
          context.appendIndent();
          context.appendIndent();
          context.append("cr.findGlobal(\"");
          context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "confirmRootPassword"))));
          context.append("\", []).highlight(\"");
          context.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
          context.append("\");");
          context.appendNewLine();
          context.appendNewLine();
        }
      }, false, this)));
      return false;
    }
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext context) {
        context.appendIndent();
        context.appendIndent();
        context.append("cr.findGlobal(\"");
        context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "confirmRootPassword"))));
        context.append("\", []).unHighlight();");
        context.appendNewLine();
        context.appendNewLine();
      }
    }, false, this)));
    // Both values are non-empty here, so this is a plain String.equals comparison that is
    // case-sensitive and does not trim: "Abc" and "abc" fail.
    if (notEquals(this.newPassword, this.newPasswordConfirmed)) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext context) {
          context.appendIndent();
          context.appendIndent();
          context.append("cr.findGlobal(\"");
          context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "confirmRootPassword"))));
          context.append("\", []).highlight(\"");
          context.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RootPassword.Please_confirm_password_carefully")));
          context.append("\");");
          context.appendNewLine();
          context.appendNewLine();
        }
      }, false, this)));
      return false;
    }
    return true;
  }

  /**
   * Returns null for a null target instead of throwing.
   */
  public static String get$NewPassword(RootPassword_HtmlTemplateComponent target) {
    return target != null ? target.newPassword : null;
  }

  /**
   * Returns the stored value, or null when there is no target to store it on.
   */
  public static String set$NewPassword(RootPassword_HtmlTemplateComponent target, String value) {
    if (target != null) {
      target.newPassword = value;
      return value;
    }
    return null;
  }

  public static String get$NewPasswordConfirmed(RootPassword_HtmlTemplateComponent target) {
    return target != null ? target.newPasswordConfirmed : null;
  }

  public static String set$NewPasswordConfirmed(RootPassword_HtmlTemplateComponent target, String value) {
    if (target != null) {
      target.newPasswordConfirmed = value;
      return value;
    }
    return null;
  }

  /**
   * Empty means null or zero length only, so a password of a single space passes this check.
   */
  public static boolean isNewPasswordEmpty(String cur) {
    return cur == null || cur.length() == 0;
  }

  public static boolean isNewPasswordConfirmedEmpty(String cur) {
    return cur == null || cur.length() == 0;
  }

  /**
   * Null-safe comparison: two nulls count as equal (false), while null against "a" gives true,
   * because reference comparison is used only when v1 is null.
   */
  private static boolean notEquals(Object v1, Object v2) {
    return (v1 != null ? !v1.equals(v2) : v1 != v2);
  }
}
