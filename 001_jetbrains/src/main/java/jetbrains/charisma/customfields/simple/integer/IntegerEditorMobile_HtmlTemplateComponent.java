/*
 * Shows and edits an integer custom field of an issue on the mobile page, and answers button
 * clicks with JavaScript that the client evaluates. onEnter takes the "cf" and "issue" entities
 * from the template parameters and gets the field wrapper from the custom field type. It also
 * registers a wrapper callback that marks the field. renderTemplate then emits either read-only
 * text or a text input with a hidden error note and Save, Cancel and Clear buttons; the click
 * handlers change the wrapper and queue scripts that show or hide those widgets. The handlers and
 * the render method all dereference the wrapper field, so onEnter must have run before any of
 * them.
 */
package jetbrains.charisma.customfields.simple.integer;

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

public class IntegerEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The value Cancel writes back into the wrapper and the input. Only saveValue assigns it, so it
   * stays null until the "methodCall_saveValue" event has been handled once.
   */
  private String revertValue;
  /**
   * Holds the field value for the current issue and field; every read, write and write-access
   * check in this class goes through it.
   */
  private IntegerFieldWrapper wrapper;

  public IntegerEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IntegerEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IntegerEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IntegerEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "IntegerEditorMobile". The others pass the controller
   * and parent they are given through to the superclass, with null in place of whichever one is
   * absent.
   */
  public IntegerEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IntegerEditorMobile", templateParameters);
  }

  public IntegerEditorMobile_HtmlTemplateComponent() {
    super(null, null, "IntegerEditorMobile");
  }

  @Override
  protected void initEventHandlers() {
    // Captured as `it` so the anonymous script builders below can pass this component as the
    // context to ContentBuilder.toString.
    IntegerEditorMobile_HtmlTemplateComponent it = this;
    // Save: hands the text posted for the input widget to the wrapper and then resets the buttons
    // and error state through updateView.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
    public void invoke() {
      try {
        // If setStringValue throws NumberFormatException, updateView is skipped and the catch
        // block runs instead. Any earlier error state therefore stays until a later action
        // succeeds.
        wrapper.setStringValue((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.<String> getParameterString("int", new Object[0])).getWidgetId(), String.class));
        updateView();
      } catch (NumberFormatException e) {

        // Queued script that shows the hidden "error" note and adds the m-input-error class to the
        // "int" input, then focuses it. updateView later hides the note and removes the class
        // again.
        IntegerEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().<String> getEvalResponse(ContentBuilder.<TBuilderContext> toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "error"))));
            builderContext.append("\", [])).show();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
            builderContext.append("\", [])).addClass(\"m-input-error\").focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it)));
      }
    }
  }, new _FunctionTypes._return_P0_E0<Boolean>() {
    // The second argument of each button handler is this condition. Every button passes
    // wrapper.isWriteAccessible(), which ties the handlers to the same write-access check that
    // decides whether the buttons are rendered at all.
    public Boolean invoke() {
      return wrapper.isWriteAccessible();
    }
  }));
    // Cancel: puts revertValue back into the wrapper and then writes that same string into the
    // client input with val(). Finally it calls updateView, so Clear is shown or hidden to match
    // the restored value.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
    public void invoke() {
      wrapper.setStringValue(revertValue);

      IntegerEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().<String> getEvalResponse(ContentBuilder.<TBuilderContext> toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
          builderContext.append("\", [])).val(\"");
          // JsStringUtil.stringLiteral escapes the text for use inside the double-quoted
          // JavaScript string built around it.
          builderContext.append(JsStringUtil.stringLiteral(revertValue));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, it)));

      updateView();
    }
  }, new _FunctionTypes._return_P0_E0<Boolean>() {
    public Boolean invoke() {
      return wrapper.isWriteAccessible();
    }
  }));
    // Clear: sets the wrapper to its empty element text. It then copies wrapper.getStringValue()
    // back into the input rather than the empty text itself, so the client shows whatever the
    // wrapper ends up holding.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("clear").getEventName("click"), new _FunctionTypes._void_P0_E0() {
    public void invoke() {
      wrapper.setStringValue(wrapper.getEmptyElementText());

      IntegerEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().<String> getEvalResponse(ContentBuilder.<TBuilderContext> toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
          builderContext.append("\", [])).val(\"");
          builderContext.append(JsStringUtil.stringLiteral(wrapper.getStringValue()));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, it)));

      updateView();
    }
  }, new _FunctionTypes._return_P0_E0<Boolean>() {
    public Boolean invoke() {
      return wrapper.isWriteAccessible();
    }
  }));
    // Event fired by the client call path "methodCall_saveValue". It snapshots the current value
    // through saveValue, which sets the point that Cancel returns to.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_saveValue")) {
    public void handle() {
      saveValue();
    }
  });
  }

  @Override
  protected void onEnter() {
    // Asks the type of the "cf" custom field for its wrapper for the "issue" entity. The cast
    // throws ClassCastException if that type returns anything other than an IntegerFieldWrapper.
    wrapper = (IntegerFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType(((Entity) getTemplateParameters().get("cf"))).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));

    final IntegerEditorMobile_HtmlTemplateComponent it = this;

    // When the wrapper invokes this callback, the message text is not used. The callback only
    // queues a script that adds the red-wavy-underline class to the outer "intField" span.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().<String> getEvalResponse(ContentBuilder.<TBuilderContext> toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "intField"))));
            builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id of the outer "intField" span also becomes the refresh element id. If tryRenderHidden
    // returns true, the method returns at once and none of the markup below is emitted.
    String id = ParameterUtil.<String> getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intField")});
    setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("intField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.<String> html(builderContext.<String> checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intField")})));
    builderContext.append("\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.<String> html(MobileUtil.getListTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Without write access, only the wrapper's presentation text is rendered. In that case the
    // int, error, save, cancel and clear widgets that the handlers' scripts look up are not in the
    // page.
    if (!(wrapper.isWriteAccessible())) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.<String> html(wrapper.getPresentation()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.<String> html(ParameterUtil.<String> getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("int"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("int"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String> html(builderContext.<String> checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("int")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input m-input-txt\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" type=\"text\" value=\"");
      // The value attribute is whatever registerInputValue returns for the input name, seeded with
      // wrapper.getStringValue(), and it is HTML-escaped before output.
      builderContext.append(HtmlStringUtil.<String> html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(wrapper.getStringValue()), ParameterUtil.<String> getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("int"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("error"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String> html(builderContext.<String> checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("error")})));
      builderContext.append("\"");
      builderContext.append(" class=\"m-error\"");
      // The note starts hidden; only the Save handler's catch block shows it, and updateView hides
      // it.
      builderContext.append(" style=\"display: none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Integer value expected!");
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
      builderContext.append(HtmlStringUtil.<String> html(builderContext.<String> checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save")})));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      // Save and Cancel are both rendered with display none, and updateView hides them again after
      // every button action.
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.<String> html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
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
      builderContext.append(HtmlStringUtil.<String> html(builderContext.<String> checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.<String> html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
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
      builderContext.append(HtmlStringUtil.<String> html(builderContext.<String> checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clear")})));
      builderContext.append("\"");
      builderContext.append(" class=\"m-btn\"");
      builderContext.append(" style=\"display: ");
      // Clear starts hidden when the value equals the empty element text, using null-safe
      // equality, and otherwise gets an empty display value. For example, a value equal to the
      // empty text gives "display: none".
      builderContext.append(equalsNullSafe(wrapper.getStringValue(), wrapper.getEmptyElementText()) ? "none" : "");
      builderContext.append("\"");
      builderContext.append(" type=\"button\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.<String> html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Clear", new Object[0])));
      builderContext.append("\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append("></input>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Stores the wrapper's current string as the snapshot that the Cancel handler restores.
   */
  public void saveValue() {
    revertValue = wrapper.getStringValue();
  }

  /**
   * Queues scripts after a button action: hide Save, Cancel and the error note, and remove
   * m-input-error from the input. Clear is then shown when the value differs from the empty
   * element text and hidden when it equals it, the same rule that renderTemplate applies on first
   * render.
   */
  private void updateView() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().<String> getEvalResponse(ContentBuilder.<TBuilderContext> toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "save"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancel"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "error"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
        builderContext.append("\", [])).removeClass(\"m-input-error\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    if (notEqualsNullSafe(wrapper.getStringValue(), wrapper.getEmptyElementText())) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().<String> getEvalResponse(ContentBuilder.<TBuilderContext> toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
          builderContext.append("\", [])).show();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      addCommandResponse(ResponseFactory.getJsResponseFactory().<String> getEvalResponse(ContentBuilder.<TBuilderContext> toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.<String> getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
          builderContext.append("\", [])).hide();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Null-tolerant equality in which null equals only null. For example, (null, null) gives true,
   * (null, "x") gives false, and ("5", "5") calls equals and gives true.
   */
  private static boolean equalsNullSafe(final Object value, final Object other) {
    return (value != null ? value.equals(other) : value == other);
  }

  /**
   * The exact negation of equalsNullSafe. For example, (null, "x") gives true and (null, null)
   * gives false.
   */
  private static boolean notEqualsNullSafe(final Object value, final Object other) {
    return (value != null ? !value.equals(other) : value != other);
  }
}
