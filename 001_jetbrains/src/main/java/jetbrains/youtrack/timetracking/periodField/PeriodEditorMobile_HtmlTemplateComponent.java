/*
 * Renders and handles a mobile editor for one period-valued custom field of an issue. It works
 * through a PeriodFieldWrapper that onEnter obtains from the "periodFieldType" bean, using the
 * "issue" and "cf" template parameters. renderTemplate emits a span holding either a text input
 * with an error message and Save, Cancel and Clear buttons, when the wrapper is write-accessible,
 * or a read-only presentation div. Before each render the current value string is copied into
 * revertValue, which Cancel later restores. The click handlers push values into the wrapper and
 * answer with JavaScript snippets that update the page in place. The wrapper field is set only in
 * onEnter, so rendering and every handler rely on it having run first.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Map;

import jetbrains.charisma.persistent.IssueContainerExtension;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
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

/**
 * Each constructor only forwards to TemplateComponent. The ones without a template name use
 * "PeriodEditorMobile", and a missing controller or parent is passed as null.
 */
public class PeriodEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The value string captured by saveValue, either before each render or through the
   * methodCall_saveValue path. Cancel writes it back into the wrapper and into the input.
   */
  private String revertValue;
  /**
   * Field access created in onEnter and null before it. Rendering, the handlers, submit and
   * saveValue all dereference it.
   */
  private PeriodFieldWrapper wrapper;

  public PeriodEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PeriodEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PeriodEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PeriodEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PeriodEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PeriodEditorMobile", templateParameters);
  }

  public PeriodEditorMobile_HtmlTemplateComponent() {
    super(null, null, "PeriodEditorMobile");
  }

  protected void initEventHandlers() {
    // Calls saveValue before every render, so revertValue holds the value the user saw when the
    // editor was last drawn.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        PeriodEditorMobile_HtmlTemplateComponent.this.saveValue();
      }
    };
    // Save parses the typed text into the field. The handler is paired with a predicate that
    // returns wrapper.isWriteAccessible(), the same test the renderer uses to decide whether the
    // input and buttons exist at all.
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // The widget is looked up by the string ParameterUtil.getParameterString gives for
          // "period", and its labeled input value is read as a String.
          wrapper.setValueString(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("period")).getWidgetId(), String.class));
          // Reached only when setValueString did not throw, so the error div and the input-error
          // class are cleared only after a value that parsed.
          updateView();
        } catch (PeriodParseException e) {

          // On a PeriodParseException updateView is skipped. The reply only shows the hidden error
          // div, adds m-input-error to the input and focuses it, leaving the Save, Cancel and
          // Clear visibility as it was.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                // The widget id goes through JsStringUtil.stringLiteral because it is placed
                // inside a double-quoted JavaScript string.
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "error"))));
                builderContext.append("\", [])).show();");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "period"))));
                builderContext.append("\", [])).addClass(\"m-input-error\").focus();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }
          }, false, PeriodEditorMobile_HtmlTemplateComponent.this)));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // Cancel restores revertValue in the wrapper, then sets the input's client-side value to the
    // same string, so the page and the wrapper show the same text.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        wrapper.setValueString(revertValue);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "period"))));
              builderContext.append("\", [])).val(\"");
              // revertValue is handled like the widget ids because it also lands inside a
              // double-quoted JavaScript string.
              builderContext.append(JsStringUtil.stringLiteral(revertValue));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }, false, PeriodEditorMobile_HtmlTemplateComponent.this)));
        // Runs after the input is reset, so the Clear button's visibility follows the restored
        // value.
        updateView();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // Clear sets the wrapper to its empty-element text. It then writes wrapper.getString() back to
    // the input rather than the literal empty text, so the input shows whatever string the wrapper
    // reports after the change.
    addEventHandler(new TemplateEventHandler(this.getWidget("clear").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        wrapper.setValueString(wrapper.getEmptyElementText());
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "period"))));
              builderContext.append("\", [])).val(\"");
              builderContext.append(JsStringUtil.stringLiteral(wrapper.getString()));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }, false, PeriodEditorMobile_HtmlTemplateComponent.this)));
        // updateView compares the new value with the empty-element text again, which hides the
        // Clear button after a clear whenever the two match.
        updateView();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // These two event paths call submit and saveValue directly. Unlike the three button handlers,
    // they are registered without a write-access predicate.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        PeriodEditorMobile_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_saveValue")) {
      public void handle() {
        PeriodEditorMobile_HtmlTemplateComponent.this.saveValue();
      }
    });
  }

  /**
   * Builds the wrapper from the issue's container and the "cf" entity. Both template parameters
   * are cast to Entity, so a value of another type fails here with ClassCastException.
   */
  protected void onEnter() {
    wrapper = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getFieldWrapper(IssueContainerExtension.getContainer(((Entity) getTemplateParameters().get("issue"))), ((Entity) getTemplateParameters().get("cf")));
    // Held in a final local so the callback, which the wrapper may invoke later, adds its response
    // to this component.
    final PeriodEditorMobile_HtmlTemplateComponent component = this;
    // The callback ignores the message text. It only adds the red-wavy-underline class to the
    // outer periodField span.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        component.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "periodField"))));
              builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }, false, component)));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The element id defaults to the full labeled input name of periodField unless an "id"
    // parameter is given. The span's own id attribute is built from the same name through checkId.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("periodField"));

    // Set before the hidden check, so the refresh id is registered even when tryRenderHidden
    // writes the output instead of the code below.
    setRefreshElementId(id);

    // When tryRenderHidden returns true nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<span");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("periodField"));
        builderContext.append("\"");
      }
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      {
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("periodField"))));
        builderContext.append("\"");
      }
      {
        builderContext.append(" title=\"");
        // The tooltip joins the field name and the current value with ": ", then HTML-escapes the
        // result. For a field named Spent holding 1d the title is "Spent: 1d".
        builderContext.append(HtmlStringUtil.html(wrapper.getFieldNamePresentation() + ": " + wrapper.getString()));
        builderContext.append("\"");
      }
      {
        builderContext.append(" class=\"attribute cf-wrapper ");
        // Read-only fields get the disabled class on the span, in addition to the plain div
        // rendered in the else branch below.
        if (!(wrapper.isWriteAccessible())) {
          builderContext.append("disabled");
        }
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Only write-accessible fields get the input, the error div and the buttons. Otherwise a div
      // with the wrapper's presentation string is rendered.
      if (wrapper.isWriteAccessible()) {
        {
          {
            builderContext.appendIndent();
            builderContext.append("<input");
            {
              builderContext.append(" name=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("period"))));
              builderContext.append("\"");
            }
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("period"));
              builderContext.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("period"))));
              builderContext.append("\"");
            }
            {
              builderContext.append(" class=\"jt-input m-input-txt\"");
            }
            {
              builderContext.append(" data-role=\"none\"");
            }
            {
              builderContext.append(" type=\"text\" value=\"");
              // The value passes through registerInputValue together with the posted parameter for
              // the period input name. The string it returns is HTML-escaped into the value
              // attribute.
              builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(wrapper.getString()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("period"), true), false)));
              builderContext.append("\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<div");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("error"));
              builderContext.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("error"))));
              builderContext.append("\"");
            }
            {
              builderContext.append(" class=\"m-error\"");
            }
            {
              // The error div starts hidden. The Save handler shows it on a parse error, and
              // updateView hides it again.
              builderContext.append(" style=\"display: none\"");
            }
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PeriodEditorMobile.Period_value_expected", builderContext);
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<input");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
              builderContext.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
              builderContext.append("\"");
            }
            {
              builderContext.append(" class=\"m-btn\"");
            }
            {
              // Save starts hidden, and updateView hides it again after each accepted change.
              builderContext.append(" style=\"display: none\"");
            }
            {
              builderContext.append(" type=\"button\"");
            }
            {
              builderContext.append(" value=\"");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
              builderContext.append("\"");
            }
            {
              builderContext.append(" data-role=\"none\"");
            }
            builderContext.append("></input>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<input");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
              builderContext.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
              builderContext.append("\"");
            }
            {
              builderContext.append(" class=\"m-btn\"");
            }
            {
              // Cancel starts hidden in the same way as Save, and updateView hides it with it.
              builderContext.append(" style=\"display: none\"");
            }
            {
              builderContext.append(" type=\"button\"");
            }
            {
              builderContext.append(" value=\"");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
              builderContext.append("\"");
            }
            {
              builderContext.append(" data-role=\"none\"");
            }
            builderContext.append("></input>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<input");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clear"));
              builderContext.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clear"))));
              builderContext.append("\"");
            }
            {
              builderContext.append(" class=\"m-btn\"");
            }
            {
              builderContext.append(" style=\"display: ");
              // Clear starts hidden when the current value equals the empty-element text,
              // including when both are null. This is the same test updateView applies after each
              // change.
              builderContext.append(isEqual(wrapper.getString(), wrapper.getEmptyElementText()) ? "none" : "");
              builderContext.append("\"");
            }
            {
              builderContext.append(" type=\"button\"");
            }
            {
              builderContext.append(" value=\"");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Clear")));
              builderContext.append("\"");
            }
            {
              builderContext.append(" data-role=\"none\"");
            }
            builderContext.append("></input>");
            builderContext.appendNewLine();
          }
        }
      } else {
        {
          // Read-only branch: no input or buttons, so none of the click handlers have a target
          // here.
          builderContext.appendIndent();
          builderContext.append("<div");
          {
            builderContext.append(" class=\"m-stat-property-value\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // Shows getPresentation, HTML-escaped, instead of the getString value used by the
            // input and the title.
            builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Reads the posted period input and stores it in the wrapper.
   */
  private void submit() {
    String value = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("period")).getWidgetId(), String.class);
    try {
      wrapper.setValueString(value);
    } catch (PeriodParseException ex) {
      // On a parse error the input is highlighted with the exception's tip through
      // HtmlTextComponent.highlight, rather than through the error div used by the Save handler.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("period")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("period")).getWidgetId(), ex.getTip()));
    }
  }

  /**
   * Public so that both the before-render handler and the methodCall_saveValue path can move the
   * revert point to the wrapper's current string.
   */
  public void saveValue() {
    revertValue = wrapper.getString();
  }

  /**
   * Resets the client-side edit state. It hides Save, Cancel and the error div and drops
   * m-input-error from the input, then shows or hides Clear depending on the value.
   */
  private void updateView() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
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
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "period"))));
          builderContext.append("\", [])).removeClass(\"m-input-error\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this)));
    // isNotEqual is the exact negation of isEqual, so Clear ends up visible in the same cases in
    // which the renderer would draw it visible.
    if (isNotEqual(wrapper.getString(), wrapper.getEmptyElementText())) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
            builderContext.append("\", [])).show();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this)));
    } else {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this)));
    }
  }

  /**
   * Null-safe equality: a non-null first argument uses equals, otherwise both arguments must be
   * null. For example, isEqual(null, null) is true and isEqual(null, "") is false.
   */
  private static boolean isEqual(Object o1, Object o2) {
    return (o1) != null ? o1.equals(o2) : (o1 == o2);
  }

  /**
   * The complement of isEqual for every input. For example, isNotEqual(null, "") is true and
   * isNotEqual("a", "a") is false.
   */
  private static boolean isNotEqual(Object o1, Object o2) {
    return (o1) != null ? !(o1.equals(o2)) : (o1 != o2);
  }
}
