/*
 * Renders a panel listing the export messages of the "profile" reached from the "settings"
 * template parameter, with two checkboxes that choose which messages appear. The two boolean
 * fields are the shared state: initTemplateProperties sets both to true, and each checkbox's
 * change handler stores the posted value and then refreshes the component. On the next render,
 * renderTemplate passes those flags through getFilteredMessagesAndSort into ExportLogImpl.filter
 * and draws up to 100 rows, each with a severity CSS class, the message HTML, and a date and time
 * in the current user's time zone. When the profile has no messages, only an empty outer div with
 * a modifier class is emitted.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.export.ExportLogImpl;
import jetbrains.youtrack.ring.export.ExportMessageImpl;
import jetbrains.youtrack.ring.export.MessageSeverityImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ExportLog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filter flags read only by getFilteredMessagesAndSort; the change handlers write them before
   * asking for a refresh, so the re-render sees the new choice.
   */
  private boolean showWarnings;
  private boolean showInfos;

  public ExportLog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String refPath, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refPath, templateParameters);
  }

  public ExportLog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String refPath) {
    super(null, parentTemplateComponent, refPath);
  }

  public ExportLog_HtmlTemplateComponent(TemplateActionController templateActionController, String refPath, final Map<String, Object> templateParameters) {
    super(templateActionController, null, refPath, templateParameters);
  }

  public ExportLog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refPath, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refPath, templateParameters);
  }

  /**
   * With no parent or controller, the component uses the fixed refPath "ExportLog"; the factory's
   * no-argument create relies on this.
   */
  public ExportLog_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "ExportLog", templateParameters);
  }

  public ExportLog_HtmlTemplateComponent() {
    super(null, null, "ExportLog");
  }

  @Override
  protected void initEventHandlers() {
    // Each handler listens to the "change" event of one checkbox widget. It assigns the field
    // first and queues the refresh second; in the other order the re-render would still use the
    // old flag.
    addEventHandler(new TemplateEventHandler(getWidget("showInfos").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The Boolean result is unboxed into a primitive field, so a null value from
        // getLabeledInputValue would throw NullPointerException here.
        showInfos = (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("showInfos", new Object[0])).getWidgetId(), Boolean.class);
        Widget.addCommandResponseSafe(ExportLog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ExportLog_HtmlTemplateComponent.this));
      }
    }));

    // The widget is named "showWarns" while the field is showWarnings; both the widget lookup and
    // the render code use "showWarns", so a rename must change them together.
    addEventHandler(new TemplateEventHandler(getWidget("showWarns").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showWarnings = (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("showWarns", new Object[0])).getWidgetId(), Boolean.class);
        Widget.addCommandResponseSafe(ExportLog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ExportLog_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void initTemplateProperties() {
    // Both severities are shown by default, so the first render lists messages of every kind the
    // filter accepts.
    showWarnings = true;
    showInfos = true;
  }

  @Override
  protected void renderTemplate(Map<String, Object> parameters, TBuilderContext builderContext) {
    // The element id comes from the labeled input name "export" and is registered as the refresh
    // target, so HtmlTemplate.refresh in the handlers replaces this outer div. If tryRenderHidden
    // returns true, nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("export")});
    this.setRefreshElementId(id);
    if (tryRenderHidden(parameters, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("export"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("export")})));
    builderContext.append("\"");
    // The class attribute is left open after a trailing space so the optional empty modifier can
    // be appended before the closing quote.
    builderContext.append(" class=\"ring-export-panel ");
    // The same messages query is evaluated again at the next check; this one only picks the CSS
    // class for an empty log.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "profile"), "messages"))) {
      builderContext.append("ring-export-panel_empty");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Title, checkboxes, download link and table are emitted only when the profile has at least
    // one message; otherwise the div stays empty.
    if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "profile"), "messages")))) {
      builderContext.appendIndent();
      builderContext.append("<strong>Ring Export Progress</strong>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Each fieldset pair holds a label and its checkbox, shown inline so both filters sit on one
      // line.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(" style=\"display: inline\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showWarnsLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarnsLabel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"ring-log-level\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the same labeled input name "showWarns" that the
      // checkbox's id uses below.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns")}));
      builderContext.append("\">Show Warnings</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name is the posted parameter name for "showWarns", which is what the change
      // handler's widget lookup reads back.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showWarns"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The current field value is registered as this input's value under its posted parameter
      // name, and checked is written only when InputUtil.toBoolean of the registered result is
      // true.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(showWarnings), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(" style=\"display: inline\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showInfosLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfosLabel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"ring-log-level\"");
      builderContext.append(" for=\"");
      // Same label-to-checkbox pairing as above, for the "showInfos" input.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos")}));
      builderContext.append("\">Show Infos</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showInfos"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Same checked-state rule as the warnings checkbox, driven by the showInfos field.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(showInfos), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Download log as text file"));
      builderContext.append("\"");
      builderContext.append(" class=\"ring-log-level\"");
      builderContext.append(" href=\"");
      // The link targets the "RingExportLog" dispatch action with no query parameters; the title
      // text is escaped like other attribute values.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("RingExportLog", "", new QueryParameter[0])));
      builderContext.append("\">ring-export.log</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("message_list"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("message_list")})));
      builderContext.append("\"");
      builderContext.append(" class=\"ring-log-table\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<colgroup>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The first column takes the message text; the second is fixed at 120 pixels for the date
      // and time cell.
      builderContext.append("<col width=\"120\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</colgroup>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Rows come from the filtered, sorted and truncated view, so at most 100 messages render
      // even if the profile holds more.
      for (Iterator iterator = ((ExportLog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFilteredMessagesAndSort(AssociationSemantics.getToMany(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "profile"), "messages"), 100).iterator(); iterator.hasNext(); ) {
        Entity message = (Entity) iterator.next();
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // The row's CSS class is taken from the message's "severity" entity and escaped; this is
        // what visually separates warnings, infos and other levels.
        builderContext.append(HtmlStringUtil.html(((MessageSeverityImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "severity"), "MessageSeverity")).getCSSClass(AssociationSemantics.getToOne(message, "severity"))));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // getMessageHtml output is appended as-is, not passed through HtmlStringUtil.html, so it
        // is inserted as markup.
        builderContext.append(((ExportMessageImpl) DnqUtils.getPersistentClassInstance(message, "ExportMessage")).getMessageHtml(message));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The stored Long timestamp is converted to the current user's time zone and printed with
        // the "humanDate" format in English; the next print uses "humanTime", and a "|" separates
        // them.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(message, "timestamp", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), Locale.ENGLISH)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("|");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(message, "timestamp", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanTime"), Locale.ENGLISH)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // These closing steps run in both branches, so the outer div is closed whether or not messages
    // exist.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Applies the two flags through ExportLogImpl.filter, sorts the result by "timestamp" and then
   * by "ordinal", and keeps the first take items. For example, renderTemplate passes take = 100,
   * so 250 matching messages yield 100 rows and 30 yield 30.
   */
  public Iterable<Entity> getFilteredMessagesAndSort(Iterable<Entity> messages, int take) {
    return QueryOperations.take(QueryOperations.query(QueryOperations.query(ExportLogImpl.filter(messages, showInfos, showWarnings), "ExportMessage", new SortByProperty(null, "timestamp", false)), "ExportMessage", new SortByProperty(null, "ordinal", false)), take);
  }
}
