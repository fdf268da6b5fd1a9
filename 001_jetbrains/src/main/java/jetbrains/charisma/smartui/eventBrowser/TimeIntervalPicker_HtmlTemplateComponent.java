/*
 * Renders an editable time interval as two text inputs and a switch button, and keeps its bounds
 * as epoch milliseconds in from and till. Pressing enter in either input parses its text back into
 * that bound and reports the result, or the error, as a message. The button flips instantMode and
 * refreshes the component. instantMode decides how both bounds are shown and parsed: as raw
 * millisecond numbers, or through the DateTimeFormatter passed as the "formatter" template
 * parameter, shown in the current user's time zone. The bounds default to the last day and can be
 * overridden with the append$ setters or the static accessors.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TimeIntervalPicker_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Lower bound in epoch milliseconds; it is shown in the fromTime input and replaced when that
   * input is submitted.
   */
  private Long from;
  private Long till;
  /**
   * When true, both bounds are shown and parsed as plain millisecond numbers; when false, they go
   * through the "formatter" parameter.
   */
  private boolean instantMode;

  public TimeIntervalPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TimeIntervalPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TimeIntervalPicker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TimeIntervalPicker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TimeIntervalPicker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TimeIntervalPicker", templateParameters);
  }

  public TimeIntervalPicker_HtmlTemplateComponent() {
    super(null, null, "TimeIntervalPicker");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("fromTime").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        try {
          // from is assigned only after stringToTime returns. A parse failure, such as a
          // non-numeric text in instant mode, leaves the old value in place and is reported by the
          // catch below.
          from = stringToTime((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fromTime")).getWidgetId(), String.class));
          // The info message re-formats the parsed value, so the user sees how the input was read,
          // not the raw text.
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TimeIntervalPicker_HtmlTemplateComponent.this, "FROM: " + timeToString(from)));
        } catch (Exception e) {
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(TimeIntervalPicker_HtmlTemplateComponent.this, e.getMessage()));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("tillTime").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        try {
          // Same flow as fromTime: till changes only when parsing succeeds, otherwise the
          // exception message is shown.
          till = stringToTime((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("tillTime")).getWidgetId(), String.class));
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TimeIntervalPicker_HtmlTemplateComponent.this, "TILL: " + timeToString(till)));
        } catch (Exception e) {
          Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(TimeIntervalPicker_HtmlTemplateComponent.this, e.getMessage()));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("switch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Only the display format flips; from and till keep their millisecond values. The refresh
        // re-renders both inputs in the new format, so the same instants appear as numbers or as
        // formatted text.
        instantMode = !instantMode;
        Widget.addCommandResponseSafe(TimeIntervalPicker_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeIntervalPicker_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void initTemplateProperties() {
    // The default interval covers the past 24 hours. The clock is read twice, so till may be a few
    // milliseconds later than from plus one day.
    from = DateTimeArithmetics.minus(System.currentTimeMillis(), Period.days(1));
    till = System.currentTimeMillis();
    instantMode = false;
  }

  /**
   * Fluent setter, so a parent can chain append$From and append$Till on a new component.
   */
  public TimeIntervalPicker_HtmlTemplateComponent append$From(Long from) {
    this.from = from;
    return this;
  }

  public TimeIntervalPicker_HtmlTemplateComponent append$Till(Long till) {
    this.till = till;
    return this;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" request parameter if one is given, otherwise the full labeled name of
    // timePicker; this id is also the element replaced on refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timePicker"));
    setRefreshElementId(id);
    // Returns early when tryRenderHidden has already rendered this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timePicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timePicker"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();

      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromTime"))));
      builderContext.append("\"");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromTime"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromTime"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The value shown is from formatted for the current mode; registerInputValue ties it to the
      // fromTime parameter name so the input can be read back by that name.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
        new InputValue(((TimeIntervalPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).timeToString(from)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromTime"), true), false)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();

      // A plain colon separates the two inputs.
      builderContext.append(":");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();

      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tillTime"))));
      builderContext.append("\"");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tillTime"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tillTime"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Same as the fromTime input, but bound to till and the tillTime parameter name.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
        new InputValue(((TimeIntervalPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).timeToString(till)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tillTime"), true), false)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();

      // The cn ref path "switch" links this button to the click handler that toggles instantMode.
      builderContext.append("<button");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("switch"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("switch"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">switch format</button>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * In instant mode a value of 1700000000000 becomes the text "1700000000000". Otherwise it is
   * printed by Utils with the "formatter" template parameter in the current user's time zone.
   */
  private String timeToString(Long time) {
    return instantMode ? "" + time : Utils.timeToString(time, (DateTimeFormatter)getTemplateParameters().get("formatter"));
  }

  /**
   * Inverse of timeToString. In instant mode the text must be a whole number for Long.valueOf;
   * otherwise it must match the "formatter" pattern and is converted to epoch milliseconds. Either
   * failure throws to the calling handler.
   */
  private Long stringToTime(String time) {
    return instantMode ? Long.valueOf(time) : DateTimeOperations.convert(((DateTimeFormatter)getTemplateParameters().get("formatter")).parseDateTime(time));
  }

  /**
   * Accepts a null instance and then returns null instead of throwing.
   */
  public static Long get$From(TimeIntervalPicker_HtmlTemplateComponent __instance) {
    if (__instance != null) {
      return __instance.from;
    }
    return null;
  }

  /**
   * Returns the stored value, or null without storing anything when the instance is null.
   */
  public static Long set$From(TimeIntervalPicker_HtmlTemplateComponent __instance, Long __value) {
    if (__instance != null) {
      __instance.from = __value;
      return __value;
    }
    return null;
  }

  public static Long get$Till(TimeIntervalPicker_HtmlTemplateComponent __instance) {
    if (__instance != null) {
      return __instance.till;
    }
    return null;
  }

  /**
   * Same null handling as set$From, applied to till.
   */
  public static Long set$Till(TimeIntervalPicker_HtmlTemplateComponent __instance, Long __value) {
    if (__instance != null) {
      __instance.till = __value;
      return __value;
    }
    return null;
  }
}
