/*
 * Mobile date editor for one issue custom field. `onEnter` looks up a `DateFieldWrapper` from the
 * "cf" and "issue" template parameters and stores it in `wrapper`. The event handlers and
 * `renderTemplate` all read `wrapper`, so they rely on `onEnter` having set it. Confirming a date
 * or clearing it writes through `wrapper` and refreshes the parent component. Selecting a date
 * only updates the calendar's text on the client. A wrapper callback marks the field with a red
 * underline.
 */
package jetbrains.charisma.customfields.simple.date;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DateEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in `onEnter` and shared by all handlers and by rendering.
   */
  private DateFieldWrapper wrapper;

  public DateEditorMobile_HtmlTemplateComponent(TemplateComponent parent, String name, Map<String, Object> parms) {
    super(null, parent, name, parms);
  }

  public DateEditorMobile_HtmlTemplateComponent(TemplateComponent parent, String name) {
    super(null, parent, name);
  }

  public DateEditorMobile_HtmlTemplateComponent(TemplateActionController controller, String name, Map<String, Object> parms) {
    super(controller, null, name, parms);
  }

  public DateEditorMobile_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String name, Map<String, Object> parms) {
    super(controller, parent, name, parms);
  }

  public DateEditorMobile_HtmlTemplateComponent(Map<String, Object> parms) {
    // Without a parent, the component's name defaults to "DateEditorMobile".
    super(null, null, "DateEditorMobile", parms);
  }

  public DateEditorMobile_HtmlTemplateComponent() {
    super(null, null, "DateEditorMobile");
  }

  protected void initEventHandlers() {
    // On the chooser's "enter" event, the "value" parameter is read as a `Long` and stored. The
    // parent is then refreshed so it re-renders with the new value. The second function returns
    // `wrapper.isWriteAccessible()` and is passed to the handler.
    addEventHandler(new TemplateEventHandler(getWidget("dateChooser").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        wrapper.setValue((Long) ControllerOperations.getEventParameter("value", Long.class));
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clearing stores null through the same write-access-guarded path as "enter".
        wrapper.setValue(null);
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // Selecting a date only computes its presentation and pushes that text into the calendar
    // widget. Nothing is stored until "enter" fires.
    addEventHandler(new TemplateEventHandler(getWidget("dateChooser").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // A one-off function that is invoked at once, mapping the selected `Long` to the wrapper's
        // text for it.
        final String v = new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long date) {
            return wrapper.getValuePresentaion(date);
          }
        }.invoke((Long) ControllerOperations.getEventParameter("value", Long.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            // The widget id and the text are escaped with `JsStringUtil.stringLiteral` before
            // being placed inside double quotes in the evaluated script.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dateChooser"))));
            builderContext.append("\", []), \"");
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DateEditorMobile_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void onEnter() {
    // The field type of "cf" creates the wrapper for this issue and field. The cast assumes that
    // type returns a `DateFieldWrapper`.
    wrapper = (DateFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Keeps a reference to this component for the callback, which adds its response here.
    final DateEditorMobile_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      // The `message` argument is not used. The callback only adds the "red-wavy-underline" class
      // to the outer wrapper span.
      public void invoke(String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dateCustomFieldWrapper"))));
            builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it)));
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> _parmsOwner, TBuilderContext builderContext) {
    {
      // The "id" parameter wins if given; otherwise the full labeled name of
      // "dateCustomFieldWrapper" is used. Setting it as the refresh element lets a refresh replace
      // this span, and `tryRenderHidden` may end rendering early.
      String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper")});
      setRefreshElementId(id);
      if (tryRenderHidden(_parmsOwner, builderContext, id)) {
        return;
      }
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomFieldWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The same parameter and default as the refresh id are checked again, so the rendered id
    // matches the element that refreshes replace.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The inner div gets its own id, defaulting from "dateCustomField".
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField")})));
      builderContext.append("\"");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // The wrapper's current presentation is HTML-escaped before output.
        builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
        builderContext.appendNewLine();
      }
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
}
