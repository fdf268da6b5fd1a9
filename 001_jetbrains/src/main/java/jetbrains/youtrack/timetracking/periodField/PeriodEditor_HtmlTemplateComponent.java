/*
 * Renders one period-valued custom field of an issue as HTML and handles inline editing of that
 * field through server events. onEnter builds a PeriodFieldWrapper from the "issue" and "cf"
 * template parameters and registers a callback on it. renderTemplate reads that wrapper to emit
 * either an editable block (an inline-editor span plus a content div) or a read-only link. The
 * "createeditor" event answers with JavaScript that installs a text input prefilled from the
 * wrapper, "submit" answers with JavaScript that replaces the editor's presentation, and
 * "methodCall_submit" hands the posted text to the wrapper. Rendering and every handler
 * dereference wrapper, so they rely on onEnter having set it first.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Map;

import jetbrains.charisma.persistent.IssueContainerExtension;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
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
import jetbrains.youtrack.timetracking.plugin.PeriodParseException;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PeriodEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Shared state for rendering and all event handlers; it stays null until onEnter assigns it.
   */
  private PeriodFieldWrapper wrapper;

  public PeriodEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PeriodEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PeriodEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PeriodEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name, the component uses "PeriodEditor" and has no action
   * controller or parent.
   */
  public PeriodEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PeriodEditor", templateParameters);
  }

  public PeriodEditor_HtmlTemplateComponent() {
    super(null, null, "PeriodEditor");
  }

  @Override
  protected void initEventHandlers() {
    // Builds a JavaScript eval response that finds the "contentInlineEditor" widget in the browser
    // by its id and passes it the HTML of a text input through setEditor.
    addEventHandler(new TemplateEventHandler(this.getWidget("contentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PeriodEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _ctx) {
            _ctx.appendIndent();
            _ctx.appendIndent();
            _ctx.append("cr.findGlobal(\"");
            // stringLiteral escapes the widget id so that it stays inside the double-quoted
            // JavaScript string.
            _ctx.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_ctx.getCurrentTemplateComponent(), "contentInlineEditor"))));
            _ctx.append("\", []).setEditor(\"");
            // The input markup is built by a nested ContentBuilder and then escaped as a single
            // JavaScript string argument, because setEditor receives the whole HTML as one string.
            _ctx.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _ctx) {
                _ctx.appendIndent();
                _ctx.append("<input");
                _ctx.append(" name=\"");
                _ctx.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(_ctx.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
                _ctx.append("\"");
                _ctx.append(" cn=\"");
                _ctx.append(_ctx.getCurrentTemplateComponent().getRefPath("value"));
                _ctx.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(_ctx);
                _ctx.append(" id=\"");
                _ctx.append(HtmlStringUtil.html(_ctx.checkId("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
                _ctx.append("\"");
                _ctx.append(" class=\"jt-input cf-input\"");
                _ctx.append(" type=\"text\" value=\"");
                // The input starts with wrapper.getString(), HTML-escaped, and is registered under
                // the posted parameter name of the "value" input, which submit() later reads back.
                _ctx.append(HtmlStringUtil.html(_ctx.getCurrentTemplateComponent().registerInputValue(new InputValue(PeriodEditor_HtmlTemplateComponent.this.wrapper.getString()), ParameterUtil.getParameterStringWithPost(_ctx.getCurrentTemplateComponent().getFullLabeledInputName("value"), true), false)));
                _ctx.append("\"/>");
                _ctx.appendNewLine();
              }
            }, false, PeriodEditor_HtmlTemplateComponent.this)));
            _ctx.append("\");");
            _ctx.appendNewLine();
            _ctx.appendNewLine();
          }
        }, false, PeriodEditor_HtmlTemplateComponent.this)));
      }
    }));
    // On the editor's submit event, the response asks the client for the InlineEditor instance and
    // rebuilds the same content div that renderTemplate writes, so the displayed value reflects
    // the wrapper's current state.
    addEventHandler(new TemplateEventHandler(this.getWidget("contentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PeriodEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _ctx) {
            _ctx.appendIndent();
            _ctx.appendIndent();
            _ctx.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            _ctx.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_ctx.getCurrentTemplateComponent(), "contentInlineEditor"))));
            _ctx.append("\", []));");
            _ctx.appendNewLine();
            _ctx.appendIndent();
            // The generated script checks that the editor exists before calling setPresentation on
            // it.
            _ctx.append("if (editor) {");
            _ctx.appendNewLine();
            _ctx.increaseIndent();
            _ctx.appendIndent();
            _ctx.append("editor.setPresentation(\"");
            _ctx.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _ctx) {
                _ctx.appendIndent();
                _ctx.append("<div");
                _ctx.append(" cn=\"");
                _ctx.append(_ctx.getCurrentTemplateComponent().getRefPath("content"));
                _ctx.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(_ctx);
                _ctx.append(" id=\"");
                _ctx.append(HtmlStringUtil.html(_ctx.checkId("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("content"))));
                _ctx.append("\"");
                _ctx.append(" class=\"cf-wrapper\"");
                _ctx.append(">");
                // A null value shows the HTML-escaped empty text. Otherwise getFullPresentation is
                // appended without escaping, so it is inserted as markup.
                if (PeriodEditor_HtmlTemplateComponent.this.wrapper.getValue() == null) {
                  _ctx.append(HtmlStringUtil.html(PeriodEditor_HtmlTemplateComponent.this.wrapper.getEmptyElementText()));
                } else {
                  _ctx.append(PeriodEditor_HtmlTemplateComponent.this.wrapper.getFullPresentation());
                }
                _ctx.append("</div>");
                _ctx.appendNewLine();
              }
            }, false, PeriodEditor_HtmlTemplateComponent.this)));
            _ctx.append("\");");
            _ctx.appendNewLine();
            _ctx.decreaseIndent();
            _ctx.appendIndent();
            _ctx.append("}");
            _ctx.appendNewLine();
            _ctx.appendNewLine();
            _ctx.appendNewLine();
          }
        }, false, PeriodEditor_HtmlTemplateComponent.this)));
      }
    }));
    // Routes the "methodCall_submit" event path to the private submit method, which parses and
    // stores the posted value.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      public void handle() {
        PeriodEditor_HtmlTemplateComponent.this.submit();
      }
    });

  }

  @Override
  protected void onEnter() {
    // Looks up the field type through the "periodFieldType" bean and resolves the issue's
    // container. The "issue" and "cf" parameters are cast to Entity, so any other type fails here
    // with a ClassCastException.
    this.wrapper = ((PeriodFieldType) (ServiceLocator.getBean("periodFieldType"))).getFieldWrapper(IssueContainerExtension.getContainer(((Entity) this.getTemplateParameters().get("issue"))), ((Entity) this.getTemplateParameters().get("cf")));
    // A final reference to this component, so that the anonymous callback can queue responses on
    // it.
    final PeriodEditor_HtmlTemplateComponent it = this;
    // The string passed to the callback is ignored. Each invocation queues JavaScript that adds
    // "red-wavy-underline" to the outer "periodField" element.
    this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String string) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _ctx) {
            _ctx.appendIndent();
            _ctx.appendIndent();
            _ctx.append("$(cr.findGlobal(\"");
            _ctx.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_ctx.getCurrentTemplateComponent(), "periodField"))));
            _ctx.append("\", [])).addClass(\"red-wavy-underline\");");
            _ctx.appendNewLine();
            _ctx.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext _ctx) {

    // The outer div's id becomes the refresh element id. When tryRenderHidden returns true,
    // nothing further is written for this render.
    String id = ParameterUtil.getParameterString("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("periodField"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, _ctx, id)) {
      return;
    }

    _ctx.appendIndent();
    _ctx.append("<div");
    _ctx.append(" cn=\"");
    _ctx.append(_ctx.getCurrentTemplateComponent().getRefPath("periodField"));
    _ctx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_ctx);
    _ctx.append(" id=\"");
    _ctx.append(HtmlStringUtil.html(_ctx.checkId("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("periodField"))));
    _ctx.append("\"");
    _ctx.append(" title=\"");
    // The title joins the field name and the value string, for example "Spent time" and "1h" give
    // "Spent time: 1h", HTML-escaped as a whole.
    _ctx.append(HtmlStringUtil.html(new StringBuilder().append(wrapper.getFieldNamePresentation()).append(": ").append(wrapper.getString()).toString()));
    _ctx.append("\"");
    // The class list ends with a space, so a read-only field renders as "attribute cf-wrapper
    // disabled" and a writable one as "attribute cf-wrapper ".
    _ctx.append(" class=\"attribute cf-wrapper ");
    if (!(wrapper.isWriteAccessible())) {
      _ctx.append("disabled");
    }
    _ctx.append("\"");
    _ctx.append(">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    // Writable fields get an inline-editor span. Its pid attribute carries the id parameter of the
    // content div, and its eid attribute carries the id of the "value" input that createeditor
    // later supplies.
    if (wrapper.isWriteAccessible()) {

      _ctx.appendIndent();
      _ctx.append("<span");
      _ctx.append(" class=\"cf-input-container\"");
      _ctx.append(">");
      _ctx.appendIndent();
      _ctx.append("<span");
      _ctx.append(" cn=\"");
      _ctx.append(_ctx.getCurrentTemplateComponent().getRefPath("contentInlineEditor"));
      _ctx.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_ctx);
      _ctx.append(" id=\"");
      _ctx.append(HtmlStringUtil.html(_ctx.checkId("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("contentInlineEditor"))));
      _ctx.append("\"");
      _ctx.append(" pid=\"");
      _ctx.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("content"))));
      _ctx.append("\" eid=\"");
      _ctx.append(HtmlStringUtil.html(_ctx.checkId("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
      _ctx.append("\"></span>");
      _ctx.appendNewLine();
      _ctx.append("</span>");
      _ctx.appendNewLine();

      // This content div uses the same cn, id and class as the markup sent by the submit handler,
      // so replacing the presentation keeps the same element identity.
      _ctx.appendIndent();
      _ctx.append("<div");
      _ctx.append(" cn=\"");
      _ctx.append(_ctx.getCurrentTemplateComponent().getRefPath("content"));
      _ctx.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_ctx);
      _ctx.append(" id=\"");
      _ctx.append(HtmlStringUtil.html(_ctx.checkId("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("content"))));
      _ctx.append("\"");
      _ctx.append(" class=\"cf-wrapper\"");
      _ctx.append(">");
      _ctx.appendNewLine();
      _ctx.increaseIndent();
      // Same rule as in the submit handler: escaped empty text for a null value, unescaped full
      // presentation otherwise.
      if (wrapper.getValue() == null) {
        _ctx.append(HtmlStringUtil.html(wrapper.getEmptyElementText()));
      } else {
        _ctx.append(wrapper.getFullPresentation());
      }
      _ctx.decreaseIndent();
      _ctx.appendIndent();
      _ctx.append("</div>");
      _ctx.appendNewLine();
    } else {

      // Without write access, the value is shown inside a link whose href is javascript:void(0),
      // so clicking it does not navigate.
      _ctx.appendIndent();
      _ctx.append("<a");
      _ctx.append(" class=\"cf-value\"");
      _ctx.append(" href=\"");
      _ctx.append(HtmlStringUtil.html("javascript:void(0)"));
      _ctx.append("\">");
      _ctx.appendNewLine();
      _ctx.increaseIndent();
      if (wrapper.getValue() == null) {
        _ctx.append(HtmlStringUtil.html(wrapper.getEmptyElementText()));
      } else {
        _ctx.append(wrapper.getFullPresentation());
      }
      _ctx.decreaseIndent();
      _ctx.appendIndent();
      _ctx.append("</a>");
      _ctx.appendNewLine();
    }
    // Closes the outer div opened at the start of the block and restores the indent raised after
    // its opening tag.
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</div>");
    _ctx.appendNewLine();

  }

  /**
   * Reads the posted string of the "value" widget and passes it to setValueString. A
   * PeriodParseException is not rethrown; instead its tip is shown on the input.
   */
  private void submit() {
    String value = ((String) ControllerOperations.getLabeledInputValue(
        this.getWidget(ParameterUtil.getParameterString("value")).getWidgetId(), String.class));
    try {
      this.wrapper.setValueString(value);
    } catch (PeriodParseException ex) {
      // The highlight response is attached to the "value" widget itself, with the exception's tip
      // as the message.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("value")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("value")).getWidgetId(), ex.getTip()));
    }
  }


}
