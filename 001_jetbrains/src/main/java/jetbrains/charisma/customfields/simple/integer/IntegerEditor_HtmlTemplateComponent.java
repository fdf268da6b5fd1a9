/*
 * Renders the HTML editor for an integer custom field of an issue and handles the events that
 * editor raises. onEnter builds the field wrapper from the "cf" and "issue" template parameters,
 * and registers a callback that adds the "red-wavy-underline" class to the field element.
 * renderTemplate, every event handler and setUndefinedValue read or write that wrapper, so onEnter
 * must run before any of them. When the wrapper is write-accessible, the markup is an
 * inline-editor span plus a content div that shows the value and a clear link; otherwise it is a
 * plain link. The "createeditor" event sends JavaScript that installs a text input bound to the
 * value, "submit" sends JavaScript that redraws the shown content, and the clear link or the
 * "methodCall_setUndefinedValue" event sets the value to null.
 */
package jetbrains.charisma.customfields.simple.integer;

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

/**
 * Template component bound to one wrapper; its constructors differ only in which controller,
 * parent, name and parameters reach the superclass.
 */
public class IntegerEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned in onEnter from the template parameters and null before that; all rendering and event
   * code dereferences it.
   */
  private IntegerFieldWrapper wrapper;

  public IntegerEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when no name is given: the template name defaults to "IntegerEditor" and there is neither
   * an action controller nor a parent.
   */
  public IntegerEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IntegerEditor", templateParameters);
  }

  public IntegerEditor_HtmlTemplateComponent() {
    super(null, null, "IntegerEditor");
  }

  /**
   * Registers four handlers: clear click, inline-editor create, inline-editor submit, and a direct
   * method-call path for clearing.
   */
  protected void initEventHandlers() {
    // The second function passed here returns the wrapper's write access, so this handler carries
    // the same writability condition that renderTemplate uses to show the clear link.
    addEventHandler(new TemplateEventHandler(getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IntegerEditor_HtmlTemplateComponent.this.setUndefinedValue();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return IntegerEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
    // Answers the client's request for an editor with a JavaScript eval that finds the
    // inline-editor widget by id and passes it the input markup as a string.
    addEventHandler(new TemplateEventHandler(getWidget("integerContentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IntegerEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _context) {
            _context.appendIndent();
            _context.appendIndent();
            _context.append("cr.findGlobal(\"");
            _context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "integerContentInlineEditor"))));
            _context.append("\", []).setEditor(\"");
            // The inner builder produces HTML, whose attributes are HTML-escaped.
            // JsStringUtil.stringLiteral then escapes that whole HTML once more, because it is
            // embedded inside a double-quoted JavaScript string.
            _context.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _context) {
                _context.appendIndent();
                _context.append("<input");
                _context.append(" name=\"");
                _context.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(_context.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
                _context.append("\"");
                _context.append(" cn=\"");
                _context.append(_context.getCurrentTemplateComponent().getRefPath("intValue"));
                _context.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(_context);
                _context.append(" id=\"");
                _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
                _context.append("\"");
                _context.append(" class=\"jt-input cf-input\"");
                _context.append(" type=\"text\" value=\"");
                // registerInputValue renders the current Integer as the input's value and ties the
                // posted "intValue" parameter to the populator below. When the form is posted, the
                // text is read back as an Integer and stored through wrapper.setValue.
                _context.append(HtmlStringUtil.html(_context.getCurrentTemplateComponent().registerInputValue(BoundValue.create(IntegerEditor_HtmlTemplateComponent.this.wrapper.getValue(), new ValuePopulator() {
                  public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
                    // The BoundValue was created from wrapper.getValue(), which is an Integer, so
                    // narrowing it to BoundValue<Integer> matches what was registered.
                    BoundValue<Integer> typedValue = (BoundValue<Integer>)boundValue;
                    IntegerEditor_HtmlTemplateComponent.this.wrapper.setValue(typedValue.getParameterValue(Integer.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(_context.getCurrentTemplateComponent().getFullLabeledInputName("intValue"), true), false)));
                _context.append("\"/>");
                _context.appendNewLine();
              }
            }, false, IntegerEditor_HtmlTemplateComponent.this)));
            _context.append("\");");
            _context.appendNewLine();
            _context.appendNewLine();
          }
        }, false, IntegerEditor_HtmlTemplateComponent.this)));
      }
    }));
    // After a submit, sends JavaScript that replaces the editor's presentation with freshly built
    // content markup, so the page shows the value as it now stands in the wrapper.
    addEventHandler(new TemplateEventHandler(getWidget("integerContentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IntegerEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _context) {
            _context.appendIndent();
            _context.appendIndent();
            _context.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            _context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "integerContentInlineEditor"))));
            _context.append("\", []));");
            _context.appendNewLine();
            _context.appendIndent();
            // Guards the call: if the page has no inline editor for that widget, nothing is
            // changed.
            _context.append("if (editor) {");
            _context.appendNewLine();
            _context.increaseIndent();
            _context.appendIndent();
            _context.append("editor.setPresentation(\"");
            _context.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _context) {
                _context.appendIndent();
                _context.append("<div");
                _context.append(" cn=\"");
                _context.append(_context.getCurrentTemplateComponent().getRefPath("integerContent"));
                _context.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(_context);
                _context.append(" id=\"");
                _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
                _context.append("\"");
                _context.append(" class=\"cf-wrapper\"");
                _context.append(">");
                // Follows the same rule as renderTemplate: the clear link appears only when a
                // value is set. If one of these copies changes, the other must change with it, or
                // the redrawn content will differ from the first render.
                if (IntegerEditor_HtmlTemplateComponent.this.wrapper.getValue() != null) {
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
                }
                // The presentation text is HTML-escaped before it is placed inside the div, which
                // itself sits inside a JavaScript string literal.
                _context.append(HtmlStringUtil.html(IntegerEditor_HtmlTemplateComponent.this.wrapper.getPresentation()));
                _context.append("</div>");
                _context.appendNewLine();
              }
            }, false, IntegerEditor_HtmlTemplateComponent.this)));
            _context.append("\");");
            _context.appendNewLine();
            _context.decreaseIndent();
            _context.appendIndent();
            _context.append("}");
            _context.appendNewLine();
            _context.appendNewLine();
            _context.appendNewLine();
          }
        }, false, IntegerEditor_HtmlTemplateComponent.this)));
      }
    }));
    // Lets the client call setUndefinedValue directly through the event path
    // "methodCall_setUndefinedValue". Unlike the click handler, it is registered without a
    // write-access function.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setUndefinedValue")) {
      @Override
      public void handle() {
        setUndefinedValue();
      }
    });
  }

  @Override
  protected void onEnter() {
    // Looks up the custom field type for the "cf" entity, then asks it for the wrapper of that
    // field on the "issue" entity. The cast means the type must return an IntegerFieldWrapper.
    wrapper = (IntegerFieldWrapper) IssueListDTO.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Captures this component so that the callback, which the wrapper invokes later, adds its
    // response to this component.
    final IntegerEditor_HtmlTemplateComponent it = this;
    // The callback's message argument is not used. Each call only adds the warning class to the
    // outer "intField" element.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _context) {
            _context.appendIndent();
            _context.appendIndent();
            _context.append("$(cr.findGlobal(\"");
            _context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "intField"))));
            _context.append("\", [])).addClass(\"red-wavy-underline\");");
            _context.appendNewLine();
            _context.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  @Override
  protected void renderTemplate(final Map<String, Object> parentNameSpace, TBuilderContext _context) {
    // Builds the same id that the outer "intField" div gets below, and records it as the element
    // to refresh.
    String id = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("intField"));
    setRefreshElementId(id);

    // If the superclass renders a hidden placeholder for this id, none of the visible markup is
    // written.
    if (tryRenderHidden(parentNameSpace, _context, id)) {
      return;
    }
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("intField"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("intField"))));
    _context.append("\"");
    _context.append(" title=\"");
    // The tooltip combines the field name and the presentation, e.g. a field "Estimate" with value
    // 5 gives "Estimate: 5", assuming the presentation is the number.
    _context.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + wrapper.getPresentation()));
    _context.append("\"");
    // The class list ends with a space so that "disabled" can be appended directly when there is
    // no write access.
    _context.append(" class=\"attribute cf-wrapper ");
    if (!wrapper.isWriteAccessible()) {
      _context.append("disabled");
    }
    _context.append("\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    // In the editable layout, the empty span is the anchor for the client-side inline editor, and
    // the content div beside it is what that editor shows and replaces.
    if (wrapper.isWriteAccessible()) {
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
      _context.append(_context.getCurrentTemplateComponent().getRefPath("integerContentInlineEditor"));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("integerContentInlineEditor"))));
      _context.append("\"");
      // pid gives the id of the "integerContent" div, and eid gives the id of the "intValue" input
      // that the createeditor handler later builds. Together they link the editor span to its
      // content div and its input.
      _context.append(" pid=\"");
      _context.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
      _context.append("\"");
      _context.append(" eid=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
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
      _context.append(_context.getCurrentTemplateComponent().getRefPath("integerContent"));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
      _context.append("\"");
      _context.append(" class=\"cf-wrapper\"");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      // A clear link is offered only when a value is set; clicking it triggers the clearValue
      // handler.
      if (wrapper.getValue() != null) {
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
      _context.append(HtmlStringUtil.html(wrapper.getPresentation()));
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</div>");
      _context.appendNewLine();
    } else {
      _context.appendIndent();
      _context.append("<a");
      _context.append(" title=\"");
      _context.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + wrapper.getPresentation()));
      _context.append("\"");
      _context.append(" href=\"javascript:void(0)\">");
      _context.append(HtmlStringUtil.html(wrapper.getPresentation()));
      _context.append("</a>");
      _context.appendNewLine();
    }
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
  }

  /**
   * Clears the field by storing null through the wrapper; both the clear click and the method-call
   * event end here.
   */
  private void setUndefinedValue() {
    wrapper.setValue(null);
  }
}
