/*
 * Renders a mobile editor for one floating-point custom field of an issue, and handles the
 * editor's buttons. onEnter builds a FloatFieldWrapper from the "cf" and "issue" template
 * parameters and registers a callback that marks the field container. renderTemplate then emits
 * one of two things: an editable text input with hidden error, Save and Cancel controls and a
 * conditional Clear button, or read-only text when the wrapper denies write access. The Save,
 * Cancel and Clear handlers change the wrapper's string value and queue script eval responses that
 * update the input. Most paths also call updateView, which resets which controls are visible.
 * Cancel restores revertValue, which only saveValue assigns.
 */
package jetbrains.charisma.customfields.simple.floatType;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each instance edits one field of one issue; the render pass and every event handler share the
 * wrapper and revertValue fields.
 */
public class FloatEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Text that Cancel writes back. It is assigned only in saveValue, so it stays null until the
   * methodCall_saveValue event or a direct saveValue call.
   */
  private String revertValue;
  /**
   * Assigned in onEnter. renderTemplate, updateView and every handler dereference it, so onEnter
   * must have run before any of them.
   */
  private FloatFieldWrapper wrapper;

  public FloatEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    this(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Unlike the other parent-based constructor, this one passes no template parameters to the
   * superclass.
   */
  public FloatEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FloatEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    this(templateActionController, null, templateName, templateParameters);
  }

  public FloatEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name FloatEditorMobile, with no parent and no action controller.
   */
  public FloatEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FloatEditorMobile", templateParameters);
  }

  public FloatEditorMobile_HtmlTemplateComponent() {
    super(null, null, "FloatEditorMobile");
  }

  /**
   * Registers four handlers. Three are click handlers, each gated by the wrapper's write access;
   * the fourth answers the methodCall_saveValue event path with no such gate.
   */
  protected void initEventHandlers() {

    // Save reads the submitted input text and hands it to the wrapper to parse. On success it
    // resets the controls through updateView.
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        try {
          // The value arrives as a String; turning it into a number is left to setStringValue.
          String value = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("floatText")).getWidgetId(), String.class);
          wrapper.setStringValue(value);
          updateView();
        } catch (NumberFormatException e) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              // JsStringUtil.stringLiteral escapes the widget id so it can sit inside the
              // double-quoted script string.
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "error"))));
              builderContext.append("\", [])).show();");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "floatText"))));
              builderContext.append("\", [])).addClass(\"m-input-error\").focus();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, FloatEditorMobile_HtmlTemplateComponent.this)));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // The click is handled only while this returns true, that is, while the wrapper reports
      // write access.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));


    // Cancel puts revertValue back into the wrapper, writes the same text into the input field and
    // then resets the controls.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        wrapper.setStringValue(revertValue);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "floatText"))));
            builderContext.append("\", [])).val(\"");
            builderContext.append(JsStringUtil.stringLiteral(revertValue));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, FloatEditorMobile_HtmlTemplateComponent.this)));
        // Queued after the val command. It decides whether Clear is visible by looking at the
        // wrapper value that was just restored.
        updateView();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));


    // Clear sets the wrapper to its empty-element text, copies the wrapper's resulting string
    // value into the input, and lets updateView decide whether Clear is visible.
    addEventHandler(new TemplateEventHandler(getWidget("clear").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        wrapper.setStringValue(wrapper.getEmptyElementText());
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "floatText"))));
            builderContext.append("\", [])).val(\"");
            // Reads the value back from the wrapper rather than reusing the empty text, so the
            // input shows whatever setStringValue stored.
            builderContext.append(JsStringUtil.stringLiteral(wrapper.getStringValue()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, FloatEditorMobile_HtmlTemplateComponent.this)));
        updateView();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));


    // Lets a client-side call take a snapshot of the current value. It calls saveValue with no
    // write-access check.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_saveValue")) {

      public void handle() {
        saveValue();
      }
    });
  }

  /**
   * Asks the field type of the cf entity for a wrapper bound to the issue and cf entities. The
   * cast throws ClassCastException if that wrapper is not a FloatFieldWrapper.
   */
  protected void onEnter() {
    wrapper = (FloatFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).
        getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Captures the component for use inside the anonymous callback, where "this" would refer to
    // the callback itself.
    final FloatEditorMobile_HtmlTemplateComponent it = this;

    // The callback ignores its message argument and queues a script that adds red-wavy-underline
    // to the floatField container.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "floatField"))));
            builderContext.append("\", [])).addClass(\"red-wavy-underline\");");

            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  /**
   * Uses the "id" request parameter as the span's id when one is supplied, and otherwise the full
   * labeled name of floatField. That id is also recorded as the refresh element.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("floatField"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true nothing more is emitted, but the refresh element id has
    // already been set above.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("floatField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("floatField"))));
    builderContext.append("\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getListTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Editable branch: a text input, a hidden error block, and Save, Cancel and Clear buttons, of
    // which Save and Cancel start hidden.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("floatText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("floatText"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("floatText"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input m-input-txt\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" type=\"text\" value=\"");
      // registerInputValue ties the wrapper's current text to the posted parameter name; its
      // HTML-escaped return value becomes the input's value attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(wrapper.getStringValue()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("floatText"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("error"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("error"))));
      builderContext.append("\"");
      builderContext.append(" class=\"m-error\"");
      // Stays hidden until a failed Save shows it; updateView hides it again.
      builderContext.append(" style=\"display: none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FloatEditorMobile.Float_value_expected", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
      builderContext.append("\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append("></input>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
      builderContext.append("\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append("></input>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clear"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clear"))));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      builderContext.append(" style=\"display: ");
      // When the value equals the empty-element text the style becomes "display: none". Otherwise
      // the style is left as "display: ", so the button shows.
      builderContext.append(valueEquals(wrapper.getStringValue(), wrapper.getEmptyElementText()) ? "none" : "");
      builderContext.append("\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Clear")));
      builderContext.append("\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append("></input>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();

  }

  /**
   * Records the wrapper's current text as the value Cancel will restore. The methodCall_saveValue
   * handler calls it, and since it is public other code can call it too.
   */
  public void saveValue() {
    revertValue = wrapper.getStringValue();
  }

  /**
   * Queues scripts that hide Save, Cancel and the error block and remove m-input-error from the
   * input. It then shows or hides Clear depending on whether the wrapper's value differs from its
   * empty-element text.
   */
  private void updateView() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "save"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancel"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "error"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "floatText"))));
        builderContext.append("\", [])).removeClass(\"m-input-error\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // Uses the same null-aware comparison as renderTemplate, so Clear ends up as it would after a
    // fresh render.
    if (valueNotEquals(wrapper.getStringValue(), wrapper.getEmptyElementText())) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
          builderContext.append("\", [])).show();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Null-safe equality: two nulls are equal, and a null compared with a non-null is not. Otherwise
   * the result is the first argument's equals.
   */
  private static boolean valueEquals(Object value1, Object value2) {
    return (value1 != null ? value1.equals(value2) : value1 == value2);
  }

  /**
   * Returns the exact negation of valueEquals for every pair of inputs.
   */
  private static boolean valueNotEquals(Object value1, Object value2) {
    return (value1 != null ? !value1.equals(value2) : value1 != value2);
  }
}
