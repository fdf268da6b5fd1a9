/*
 * Renders a search panel with a free-text field, a from–to date range backed by two hidden
 * calendar inputs, and Search and Cancel buttons, and handles the panel's client events on the
 * server. renderTemplate writes the HTML and registers the searchString, calFrom and calTo input
 * values, whose defaults are empty text, three days before now, and now. initEventHandlers binds
 * widget events to handlers that read those inputs back and answer by queuing JavaScript snippets
 * as command responses. A search widens the dates to whole days and rejects ranges longer than two
 * weeks; only then are the text and bounds passed to the onSearch template parameter.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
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
import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component whose widgets (search, cancel, calFrom, calTo, from, to, dateRange,
 * searchCriteria) are looked up by name both when rendering and in the event handlers. Renaming a
 * widget in one place therefore means renaming it in the other.
 */
public class SearchCriteria_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent and passes null for the action controller
   * and/or parent it does not take. The template parameters map is where the handlers later look
   * up onSearch and onCancel.
   */
  public SearchCriteria_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchCriteria_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SearchCriteria_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchCriteria_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The page-level forms use the fixed template name "SearchCriteria" and have no parent
   * component.
   */
  public SearchCriteria_HtmlTemplateComponent(Map<String, Object> pageParameters) {
    super(null, null, "SearchCriteria", pageParameters);
  }

  public SearchCriteria_HtmlTemplateComponent() {
    super(null, null, "SearchCriteria");
  }

  /**
   * Registers the click and DateSelected handlers by widget event name. Each handler runs on the
   * server and reacts by adding eval responses; every snippet locates its element on the client
   * with cr.findGlobal and the escaped widget id.
   */
  protected void initEventHandlers() {
    // Search click: reads both calendar inputs as Long, orders them, widens them to full days,
    // validates the span, and always reports the validation state back to the page.
    addEventHandler(new TemplateEventHandler(getWidget("search").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // order the two selected dates so that "from" is never after "to"
        Long from = DateTimeArithmetics.min((Long) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("calFrom")).getWidgetId(), Long.class), (Long) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("calTo")).getWidgetId(), Long.class));
        Long to = DateTimeArithmetics.max((Long) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("calFrom")).getWidgetId(), Long.class), (Long) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("calTo")).getWidgetId(), Long.class));
        // Snapping from to the start of its day and to to the end of its day makes both chosen
        // days count in full. Without this, the time of day carried by the calendar values would
        // shift the bounds.
        from = DateTimeOperations.roundFloor(from, DateTimeFieldType.dayOfMonth());
        to = DateTimeOperations.roundCeiling(to, DateTimeFieldType.dayOfMonth());
        // Moving one second back from the next day's start makes to the last second of its own
        // day, so the range ends inside that day and does not include the next midnight.
        to = DateTimeArithmetics.minus(to, Period.seconds(1));
        // True when to is later than from plus two weeks. For example, from on the 3rd 10:00 and
        // to on the 17th 15:00 become the 3rd 00:00:00 and the 17th 23:59:59. From plus two weeks
        // is the 17th 00:00, so that range is rejected, while a to on the 16th (ending 16th
        // 23:59:59) passes. This allows at most fourteen calendar days, counting both ends.
        final boolean unacceptableRange = DateTimeOperations.compare(to, CompareType.GT, DateTimeArithmetics.plus(from, Period.weeks(2)), DateTimeFieldType.millisOfSecond());
        // Only a valid range proceeds. It first queues the script that clicks Cancel, then invokes
        // onSearch with the searchString input value and the normalised from and to. A missing or
        // differently typed onSearch parameter makes this call throw.
        if (!(unacceptableRange)) {

          // The queued script clicks the cancel button on the client, so the panel closes through
          // the same event path a user click would take, instead of duplicating that logic here.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "cancel"))));
              builderContext.append("\", [])).click();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, SearchCriteria_HtmlTemplateComponent.this)));
          ((_FunctionTypes._void_P3_E0) getTemplateParameters().get("onSearch")).invoke(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("searchString")).getWidgetId(), String.class), from, to);
        }

        // Runs for both valid and rejected searches. The flag is written as the literal true or
        // false, so the client picks addClass or removeClass and sets or clears both error classes
        // on the dateRange note. A later valid search therefore removes a previously shown error.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var fn = ");
            builderContext.append(Boolean.toString(unacceptableRange));
            builderContext.append(" ?\"addClass\" :\"removeClass\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "dateRange"))));
            builderContext.append("\", []))[fn](\"form-has-error\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "dateRange"))));
            builderContext.append("\", []))[fn](\"has-error\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SearchCriteria_HtmlTemplateComponent.this)));
      }
    }));
    // Cancel click: calls the onCancel template parameter, which must be present and of the
    // no-argument function type, and then queues a script that slides the whole searchCriteria
    // element up over 200 ms.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onCancel")).invoke();

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "searchCriteria"))));
            builderContext.append("\", [])).slideUp(200);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SearchCriteria_HtmlTemplateComponent.this)));
      }
    }));
    // When the from calendar picks a date, the event's value is formatted with getFormatedDate and
    // written into the from link. The same en dash separator used at render time is appended so
    // the link keeps its look.
    addEventHandler(new TemplateEventHandler(getWidget("calFrom").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String from = getFormatedDate((Long) ControllerOperations.getEventParameter("value", Long.class));

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "from"))));
            // html() is used rather than text() because the appended &nbsp; and &ndash; entities
            // must be parsed. The date itself is escaped as a JavaScript string literal only.
            builderContext.append("\", [])).html(\"");
            builderContext.append(JsStringUtil.stringLiteral(from));
            builderContext.append("\" + \"&nbsp;&ndash;&nbsp;\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SearchCriteria_HtmlTemplateComponent.this)));
      }
    }));
    // When the to calendar picks a date, the to link is refreshed. text() suffices here because
    // nothing but the formatted date is written.
    addEventHandler(new TemplateEventHandler(getWidget("calTo").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String to = getFormatedDate((Long) ControllerOperations.getEventParameter("value", Long.class));

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "to"))));
            builderContext.append("\", [])).text(\"");
            builderContext.append(JsStringUtil.stringLiteral(to));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SearchCriteria_HtmlTemplateComponent.this)));
      }
    }));
    // A second handler registered for the same cancel click event; it only invokes onCancel and
    // queues no script.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onCancel")).invoke();
      }
    }));
    // A second handler for the from calendar's DateSelected event. It formats the value with the
    // inline formatter, which yields "-" when the value compares equal to null, and pushes that
    // text into the calFrom input through Calendar.safeSetValue.
    addEventHandler(new TemplateEventHandler(getWidget("calFrom").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String v = (new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long date) {
            // Same formatting as getFormatedDate: convert to the current user's time zone, then
            // print with the humanDate formatter in the localizer's locale, plus the "-" branch
            // for an absent date.
            return DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), ((DateFormats) DateFormats.INSTANCE).getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
          }
        }).invoke((Long) ControllerOperations.getEventParameter("value", Long.class));

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "calFrom"))));
            builderContext.append("\", []), \"");
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SearchCriteria_HtmlTemplateComponent.this)));
      }
    }));
    // Mirror of the previous handler for the to calendar: it formats the picked value, or "-", and
    // sets it on the calTo input with safeSetValue.
    addEventHandler(new TemplateEventHandler(getWidget("calTo").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String v = (new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long date) {
            return DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), ((DateFormats) DateFormats.INSTANCE).getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
          }
        }).invoke((Long) ControllerOperations.getEventParameter("value", Long.class));

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "calTo"))));
            builderContext.append("\", []), \"");
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SearchCriteria_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Writes the panel markup. The element id comes from an "id" request parameter and falls back to
   * the component's full labeled name for searchCriteria. Partial refreshes target that id, and
   * tryRenderHidden may end rendering before any markup is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchCriteria"));

    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Root div. Its cn attribute holds the component ref path, and its id is the one checked
    // through checkId. Every widget below repeats this pattern of ref path, template param
    // attributes and checked id.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchCriteria"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchCriteria"))));
    builderContext.append("\"");
    builderContext.append(" class=\"tc-criteria\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<dl>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The label is a localized pattern with two placeholders. Each is filled by a callback that
    // writes straight into the builder: the first writes the "Text to search" message, the second
    // the "optional" note.
    builderContext.append("<dt class=\"tc-criteria-type\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchCriteria.{0Text_to_search}{optional}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchCriteria.Text_to_search", builderContext, new Object[]{});
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Wraps the localized "optional" text in a tc-criteria-note span so it is styled apart from
      // the main label.
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"tc-criteria-note\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchCriteria._optional", builderContext, new Object[]{});
        builderContext.append("</span>");
      }
    }});
    builderContext.append("</dt>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dd>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Free-text search input. Its name is the posted parameter name for searchString, which the
    // search handler reads back through getLabeledInputValue.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchString"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchString"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchString"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue returns the posted value for searchString if one exists, else the empty
    // default, and the result is HTML-escaped into value. A re-render therefore keeps what the
    // user typed.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchString"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dd>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Date interval label. It holds the dateRange span with the two-weeks note, which the search
    // handler marks with error classes when the range is too long.
    builderContext.append("<dt class=\"tc-criteria-type\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchCriteria.Date_interval", builderContext, new Object[]{});
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dateRange"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dateRange"))));
    builderContext.append("\"");
    builderContext.append(" class=\"tc-criteria-note\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchCriteria._2_weeks_maximum", builderContext, new Object[]{});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dt>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dd class=\"tc-criteria-range\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The from link shows the start date followed by a non-breaking en dash. Its text is replaced
    // on the client by the calFrom DateSelected handler.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("from"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("from"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The initial text is always three days before the current time, formatted for the user. For
    // example, rendering on the 20th shows the 17th.
    builderContext.append(HtmlStringUtil.html(((SearchCriteria_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFormatedDate(DateTimeArithmetics.minus(System.currentTimeMillis(), Period.days(3)))));
    builderContext.append("&nbsp;");
    builderContext.append("&ndash;");
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The to link starts with today's date and is rewritten by the calTo DateSelected handler.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("to"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("to"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html(((SearchCriteria_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFormatedDate(System.currentTimeMillis())));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dd>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dt>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Search button. Its click is handled by the first handler registered in initEventHandlers.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("search"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("search"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchCriteria.Search", builderContext, new Object[]{});
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Cancel button. Its click triggers onCancel and the slide-up, and the search handler also
    // clicks it on the client after a valid search.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button btn\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchCriteria.Cancel", builderContext, new Object[]{});
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dt>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dl>");
    builderContext.appendNewLine();
    // Registers the calFrom value with a default of three days before now. The returned Long is
    // the posted value when present, so both value and valueId below reflect the current
    // selection.
    final Long value = (Long) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(DateTimeArithmetics.minus(System.currentTimeMillis(), Period.days(3))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calFrom"), true), false);
    builderContext.appendIndent();
    // Hidden, read-only input that carries the from date. bid holds the html component id of the
    // from link, and valueId holds the raw value as converted by typeConvertManager.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calFrom"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calFrom"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calFrom"))));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input ring-input\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(" bid=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("from"))));
    builderContext.append("\" value=\"");
    // Formats the registered value as a human date in the user's time zone and locale, or "-" when
    // it compares equal to null.
    builderContext.append(HtmlStringUtil.html((new _FunctionTypes._return_P1_E0<String, Long>() {
      public String invoke(Long date1) {
        return DateTimeOperations.compare(date1, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date1, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), ((DateFormats) DateFormats.INSTANCE).getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
      }
    }).invoke(value)));
    builderContext.append("\" valueId=\"");
    // The raw Long is converted to text by the typeConvertManager bean, so valueId keeps the
    // machine value beside the human-readable value attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // Same registration for calTo, with a default of the current time. With both defaults the
    // initial range spans three days, well inside the two-week limit.
    final Long value1 = (Long) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(System.currentTimeMillis()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calTo"), true), false);
    builderContext.appendIndent();
    // Hidden calTo input, built like calFrom. Its bid points at the to link and its value and
    // valueId come from value1.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calTo"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calTo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calTo"))));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input ring-input\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(" bid=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("to"))));
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((new _FunctionTypes._return_P1_E0<String, Long>() {
      public String invoke(Long date2) {
        return DateTimeOperations.compare(date2, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date2, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), ((DateFormats) DateFormats.INSTANCE).getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
      }
    }).invoke(value1)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value1)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Prints a timestamp as a humanDate string after converting it to the current user's time zone,
   * using the localizer's locale. Unlike the inline formatters it has no "-" branch, and it is
   * called with event values and with timestamps derived from now.
   */
  private String getFormatedDate(Long date) {
    return DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), ((DateFormats) DateFormats.INSTANCE).getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

}
