/*
 * Renders one float custom field of an issue and handles its inline editing. onEnter resolves the
 * field wrapper from the "cf" and "issue" template parameters, and it must run before
 * renderTemplate or any handler, because all of them dereference that wrapper. renderTemplate
 * emits the first HTML. The clear, create-editor and submit handlers answer with JavaScript eval
 * responses that rebuild parts of the same markup on the client. The typed value comes back
 * through a BoundValue populator that writes a Float into the wrapper, and a wrapper callback can
 * mark the whole field on the client.
 */
package jetbrains.charisma.customfields.simple.floatType;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueListDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FloatEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Wrapper for the current issue and custom field, assigned in onEnter and shared by rendering,
   * every event handler, the input populator and the registered callback.
   */
  private FloatFieldWrapper wrapper;

  /**
   * The constructors differ only in which of controller, parent, name and parameters they forward;
   * whichever is absent is passed to the superclass as null.
   */
  public FloatEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }


  public FloatEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  public FloatEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }


  public FloatEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }


  /**
   * Without a name argument, the template name defaults to "FloatEditor" with neither a controller
   * nor a parent.
   */
  public FloatEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FloatEditor", templateParameters);
  }


  public FloatEditor_HtmlTemplateComponent() {
    super(null, null, "FloatEditor");
  }


  /**
   * Handlers are keyed by widget event names, so the widget names "clearValue" and
   * "floatContentInlineEditor" must match the cn references written by renderTemplate and by the
   * handler markup.
   */
  protected void initEventHandlers() {
    // Captures this for use inside the anonymous closures below.
    final FloatEditor_HtmlTemplateComponent it = this;

    // Clicking the clear link sets the value to null; the second closure supplies the wrapper's
    // write access to the handler.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        it.wrapper.setValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return it.wrapper.isWriteAccessible();
      }
    }));

    // On "createeditor" the reply finds the inline editor widget on the client and passes it the
    // markup of a text input. That markup is built to a string first and then escaped with
    // JsStringUtil.stringLiteral so it can sit inside the double-quoted JS argument.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("floatContentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext p) {
            p.appendIndent();
            p.appendIndent();
            p.append("cr.findGlobal(\"");
            p.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(p.getCurrentTemplateComponent(), "floatContentInlineEditor"))));
            p.append("\", []).setEditor(\"");
            p.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _tc) {
                _tc.appendIndent();
                _tc.append("<input");
                _tc.append(" name=\"");
                // The name is the post parameter for "floatValue", which ties the submitted text
                // to the bound value registered below.
                _tc.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(_tc.getCurrentTemplateComponent().getFullLabeledInputName("floatValue"))));
                _tc.append("\"");
                _tc.append(" cn=\"");
                _tc.append(_tc.getCurrentTemplateComponent().getRefPath("floatValue"));
                _tc.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(_tc);
                _tc.append(" id=\"");
                _tc.append(HtmlStringUtil.html(_tc.checkId("id", _tc.getCurrentTemplateComponent().getFullLabeledInputName("floatValue"))));
                _tc.append("\"");
                _tc.append(" class=\"jt-input cf-input\"");
                _tc.append(" type=\"text\" value=\"");
                // registerInputValue binds the current value to this input, and the populator
                // later stores the parameter read as a Float back into the wrapper, so clearing
                // the text can yield a null value.
                _tc.append(HtmlStringUtil.html(_tc.getCurrentTemplateComponent().registerInputValue(BoundValue.create(it.wrapper.getValue(), new ValuePopulator() {
                  public void populate(BoundValue _bv, ITemplateComponentProvider _tc) {
                    // Unchecked assignment of the raw BoundValue to a Float-typed one so
                    // getParameterValue can be called with Float.class.
                    BoundValue<Float> _bvf = _bv;
                    it.wrapper.setValue(_bvf.getParameterValue(Float.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(_tc.getCurrentTemplateComponent().getFullLabeledInputName("floatValue"), true), false)));
                _tc.append("\"/>");
                _tc.appendNewLine();
              }
            }, false, it)));
            p.append("\");");
            p.appendNewLine();
            p.appendNewLine();
          }
        }, false, it)));
      }
    }));

    // On "submit" the reply replaces the editor's presentation with a fresh "floatContent" div
    // built from the wrapper as it stands when the handler runs. The generated `if (editor)` check
    // skips the update when no inline editor instance exists for the widget.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("floatContentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext p) {
            p.appendIndent();
            p.appendIndent();
            p.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            p.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(p.getCurrentTemplateComponent(), "floatContentInlineEditor"))));
            p.append("\", []));");
            p.appendNewLine();
            p.appendIndent();
            p.append("if (editor) {");
            p.appendNewLine();
            p.increaseIndent();
            p.appendIndent();
            p.append("editor.setPresentation(\"");
            p.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _tc) {
                _tc.appendIndent();
                _tc.append("<div");
                _tc.append(" cn=\"");
                _tc.append(_tc.getCurrentTemplateComponent().getRefPath("floatContent"));
                _tc.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(_tc);
                _tc.append(" id=\"");
                _tc.append(HtmlStringUtil.html(_tc.checkId("id", _tc.getCurrentTemplateComponent().getFullLabeledInputName("floatContent"))));
                _tc.append("\"");
                _tc.append(" class=\"cf-wrapper\"");
                _tc.append(">");
                // The clear link is only emitted for a non-null value, the same rule
                // renderTemplate applies.
                if (it.wrapper.getValue() != null) {
                  _tc.append("<a");
                  _tc.append(" cn=\"");
                  _tc.append(_tc.getCurrentTemplateComponent().getRefPath("clearValue"));
                  _tc.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(_tc);
                  _tc.append(" id=\"");
                  _tc.append(HtmlStringUtil.html(_tc.checkId("id", _tc.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
                  _tc.append("\"");
                  _tc.append(" title=\"");
                  _tc.append(HtmlStringUtil.html("Clear"));
                  _tc.append("\"");
                  _tc.append(" class=\"clearValue\"");
                  _tc.append(" href=\"javascript:void(0)\">&times;</a>");
                }
                // Presentation text is HTML-escaped before the whole fragment is escaped again as
                // a JS string literal.
                _tc.append(HtmlStringUtil.html(it.wrapper.getPresentation()));
                _tc.append("</div>");
                _tc.appendNewLine();
              }
            }, false, it)));
            p.append("\");");
            p.appendNewLine();
            p.decreaseIndent();
            p.appendIndent();
            p.append("}");
            p.appendNewLine();
            p.appendNewLine();
            p.appendNewLine();
          }
        }, false, it)));
      }
    }));
  }


  /**
   * Called on entering the component; it sets up the wrapper state that rendering and the handlers
   * rely on.
   */
  protected void onEnter() {
    final FloatEditor_HtmlTemplateComponent it = this;

    // The custom field type of the "cf" entity supplies the wrapper for this issue and field; the
    // cast throws ClassCastException if that type returns anything other than a FloatFieldWrapper.
    this.wrapper = (FloatFieldWrapper) IssueListDTO.get().getCustomFieldType((Entity) this.getTemplateParameters().get("cf")).getFieldWrapper((Entity) this.getTemplateParameters().get("issue"), (Entity) this.getTemplateParameters().get("cf"));

    // Whenever the wrapper reports a message, the reply adds the "red-wavy-underline" class to the
    // outer "floatField" div; the message text itself is not sent to the client.
    this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext p) {
            p.appendIndent();
            p.appendIndent();
            p.append("$(cr.findGlobal(\"");
            p.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(p.getCurrentTemplateComponent(), "floatField"))));
            p.append("\", [])).addClass(\"red-wavy-underline\");");
            p.appendNewLine();
            p.appendNewLine();
          }
        }, false, it)));
      }
    });
  }


  /**
   * Writes the outer "floatField" div, which holds either the inline editor host and value display
   * when the field is writable or a plain link when it is not.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext _context) {
    final String id = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("floatField"));
    // The refresh element id is the outer div's id, so a refresh replaces the whole field,
    // including its disabled state.
    this.setRefreshElementId(id);
    // If tryRenderHidden reports true, nothing else is written.
    if (this.tryRenderHidden(rootMap, _context, id)) {
      return;
    }
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("floatField"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("floatField"))));
    _context.append("\"");
    _context.append(" title=\"");
    // Title joins field name and presentation, e.g. field name "Weight" and presentation "2.5"
    // give "Weight: 2.5".
    _context.append(HtmlStringUtil.html(this.wrapper.getFieldName() + ": " + this.wrapper.getPresentation()));
    _context.append("\"");
    // The class attribute is left open with a trailing space so "disabled" can be appended for
    // read-only fields before the quote closes.
    _context.append(" class=\"attribute cf-wrapper ");
    if (!(this.wrapper.isWriteAccessible())) {
      _context.append("disabled");
    }
    _context.append("\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    // Writable branch: an empty span that the client-side inline editor attaches to, followed by
    // the value display div.
    if (this.wrapper.isWriteAccessible()) {
      _context.appendIndent();
      _context.append("<span");
      _context.append(" class=\"cf-input-container\"");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.appendIndent();
      _context.append("<span");
      _context.append(" cn=\"");
      _context.append(_context.getCurrentTemplateComponent().getRefPath("floatContentInlineEditor"));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("floatContentInlineEditor"))));
      _context.append("\"");
      // pid points at the "floatContent" div id and eid at the "floatValue" input id, linking the
      // editor span to the presentation it replaces and to the input created by the "createeditor"
      // handler.
      _context.append(" pid=\"");
      _context.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("floatContent"))));
      _context.append("\" eid=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("floatValue"))));
      _context.append("\"");
      _context.append("></span>");
      _context.appendNewLine();
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</span>");
      _context.appendNewLine();
      _context.appendIndent();
      _context.append("<div");
      _context.append(" cn=\"");
      _context.append(_context.getCurrentTemplateComponent().getRefPath("floatContent"));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("floatContent"))));
      _context.append("\"");
      _context.append(" class=\"cf-wrapper\"");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      // The clear link appears only when a value is set, so the "clearValue" click event can only
      // be raised for a non-null value.
      if (this.wrapper.getValue() != null) {
        _context.appendIndent();
        _context.append("<a");
        _context.append(" cn=\"");
        _context.append(_context.getCurrentTemplateComponent().getRefPath("clearValue"));
        _context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_context);
        _context.append(" id=\"");
        _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
        _context.append("\"");
        _context.append(" title=\"");
        _context.append(HtmlStringUtil.html("Clear"));
        _context.append("\"");
        _context.append(" class=\"clearValue\"");
        _context.append(" href=\"javascript:void(0)\">&times;</a>");
        _context.appendNewLine();
      }
      _context.appendIndent();
      _context.append(HtmlStringUtil.html(this.wrapper.getPresentation()));
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</div>");
      _context.appendNewLine();
    } else {
      _context.appendIndent();
      _context.append("<a");
      _context.append(" title=\"");
      _context.append(HtmlStringUtil.html(this.wrapper.getFieldName() + ": " + this.wrapper.getPresentation()));
      _context.append("\"");
      _context.append(" href=\"javascript:void(0)\">");
      _context.append(HtmlStringUtil.html(this.wrapper.getPresentation()));
      _context.append("</a>");
      _context.appendNewLine();
    }
    // Closes the outer div opened for both branches, undoing the indent added after it.
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
  }
}
