/*
 * Renders and drives an inline editor for a date custom field of an issue. `onEnter` resolves a
 * `DateFieldWrapper` from the `cf` and `issue` template parameters and stores it in `wrapper`,
 * which `renderTemplate` and every event handler then read, so it must run before either.
 * Rendering emits a wrapper `div`. When the field is writable, the `div` also holds a hidden
 * read-only input driving a popup calendar and, if a value is set, a clear link. The link showing
 * the current presentation is always emitted. Picking a date or clicking clear writes through the
 * wrapper and refreshes the parent component; a second handler on the same date event pushes the
 * formatted date back into the calendar widget.
 */
package jetbrains.charisma.customfields.simple.date;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DateEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Null until `onEnter` runs; rendering and all three handlers dereference it without a check.
   */
  private DateFieldWrapper wrapper;

  public DateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name `DateEditor` with no controller or parent component.
   */
  public DateEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DateEditor", templateParameters);
  }

  public DateEditor_HtmlTemplateComponent() {
    super(null, null, "DateEditor");
  }

  @Override
  protected void initEventHandlers() {
    // Gates the date-selected action: the handler runs only while the wrapper reports write
    // access.
    final _FunctionTypes._return_P0_E0<? extends Boolean> dateSelectedAccessCheck = new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    };
    final _FunctionTypes._void_P0_E0 dateSelectedAction = new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The event's `value` parameter arrives as a `Long` and is stored unchanged; the wrapper
        // owns any conversion or validation.
        wrapper.setValue(ControllerOperations.<Long>getEventParameter("value", Long.class));
        // Refreshing the parent, not just this component, lets surrounding markup that depends on
        // the field value re-render too.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), (HtmlTemplate.refresh(getParentTemplateComponent())));
        // Sends JavaScript that returns keyboard focus to the issue after the popup closes.
        addCommandResponse((ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("commonController.focusIssue();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DateEditor_HtmlTemplateComponent.this))));
      }
    };
    // Binds to the calendar input's `DateSelected` event; `calendarUpdateHandler` below listens on
    // the same event name.
    TemplateEventHandler dateSelectedHandler = new TemplateEventHandler(getWidget("dateChooser").getEventName("DateSelected"), dateSelectedAction, dateSelectedAccessCheck);
    addEventHandler(dateSelectedHandler);

    final _FunctionTypes._return_P0_E0<? extends Boolean> clearValueAccessCheck = new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    };
    final _FunctionTypes._void_P0_E0 clearValueAction = new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Passing null is how the field is emptied; the parent refresh then re-renders without the
        // clear link, whose render condition requires a non-null value.
        wrapper.setValue(null);
        Widget.addCommandResponseSafe(getParentTemplateComponent(), (HtmlTemplate.refresh(getParentTemplateComponent())));
      }
    };
    TemplateEventHandler clearValueHandler = new TemplateEventHandler(getWidget("clearValue").getEventName("click"), clearValueAction, clearValueAccessCheck);
    addEventHandler(clearValueHandler);

    // Has no access check, unlike the other two handlers, so it runs on `DateSelected` even when
    // the field is read-only.
    final _FunctionTypes._void_P0_E0 calendarUpdateAction = new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Formats the selected value with the same chain used in rendering: convert into the
        // current user's time zone, then print in Joda short-date style for the localizer's
        // locale.
        final String v = new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long date) {
            return DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDate(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
          }
        }.invoke(ControllerOperations.<Long>getEventParameter("value", Long.class));
        addCommandResponse((ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Builds a call that locates the calendar widget by its global id and sets its
            // displayed text; both the id and the formatted date pass through `stringLiteral` so
            // quotes cannot break the script.
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dateChooser"))));
            builderContext.append("\", []), \"");
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DateEditor_HtmlTemplateComponent.this))));
      }
    };
    TemplateEventHandler calendarUpdateHandler = new TemplateEventHandler(getWidget("dateChooser").getEventName("DateSelected"), calendarUpdateAction);
    addEventHandler(calendarUpdateHandler);

  }

  @Override
  protected void onEnter() {
    // Asks the custom field type of the `cf` entity for its wrapper over this issue and field; the
    // cast assumes that type yields a `DateFieldWrapper`.
    wrapper = (DateFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Captures the component for the callback body, which runs later inside nested anonymous
    // classes.
    final DateEditor_HtmlTemplateComponent it = this;
    // The wrapper may invoke this callback with a message, for example on a rejected value; the
    // response only marks the field visually by adding the `red-wavy-underline` class to the
    // wrapper `div`.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        it.addCommandResponse((ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "dateCustomFieldWrapper"))));
            builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, it))));
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit `id` template parameter wins; otherwise the id derives from the
    // `dateCustomFieldWrapper` input name, and it becomes the element replaced on refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper"));
    setRefreshElementId(id);
    // When the hidden-render path applies, it emits its own output and the full markup below is
    // skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomFieldWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomFieldWrapper"))));
    builderContext.append("\"");
    // The trailing space lets `disabled` be appended inside the same attribute for read-only
    // fields.
    builderContext.append(" class=\"cf-wrapper attribute ");
    if (!(wrapper.isWriteAccessible())) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Read-only fields get neither the date input nor the clear link, only the presentation anchor
    // below.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"cf-input-container\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Registers the wrapper's current value under the `dateChooser` post parameter; the returned
      // value is what the input displays.
      Long value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Long>(wrapper.getValue()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"), false, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"), false, new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateChooser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateChooser"))));
      builderContext.append("\"");
      // The input is read-only and hidden (`display: none`); with `config` `{popup: true}` the
      // calendar is used as a popup, and `bid` carries the id of the `dateCustomField` anchor.
      builderContext.append(" readonly=\"true\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(1));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" bid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField"))));
      builderContext.append("\" config=\"{popup: true}\" value=\"");
      // Shows the date as text in the user's time zone and locale, matching what
      // `calendarUpdateAction` sends after a selection.
      builderContext.append(HtmlStringUtil.html((new _FunctionTypes._return_P1_E0<String, Long>() {
        public String invoke(Long date) {
          return DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDate(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
        }
      }).invoke(value)));
      builderContext.append("\" valueId=\"");
      // `valueId` carries the raw `Long` rendered by the type-convert service, kept apart from the
      // localized display text in `value`.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // A not-equal-to-null comparison, so the clear link appears only when a date is set; the
      // millisecond field type sets the comparison precision.
      if (DateTimeOperations.compare(wrapper.getValue(), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearValue"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip comes from the `DateEditor.Clear` localization key.
        builderContext.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateEditor.Clear", builderContext))));
        builderContext.append("\"");
        builderContext.append(" class=\"clearValue\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append("&times;");
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
    // Emitted for writable and read-only fields alike, as the visible value of the field.
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateCustomField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateCustomField"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip combines the field name and the value presentation through the
    // `DateEditor.{0}_{1}` message.
    builderContext.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateEditor.{0}_{1}", builderContext, HtmlStringUtil.html(wrapper.getFieldNamePresentation()), HtmlStringUtil.html(wrapper.getPresentation())))));
    builderContext.append("\"");
    builderContext.append(" class=\"cf-value\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // The visible text is the wrapper's presentation, HTML-escaped, not the short-date string used
    // in the input.
    builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
