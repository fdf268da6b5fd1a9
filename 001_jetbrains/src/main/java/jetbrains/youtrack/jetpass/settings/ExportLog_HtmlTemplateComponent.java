/*
 * Renders the export-progress panel for one export log and lets the user filter its messages by
 * severity with two checkboxes. The export log entity comes from the "exportLog" template
 * parameter, and `update` replaces it. The two boolean fields are the shared state: the change
 * handlers set them from the posted checkbox values and then request a refresh. `renderTemplate`
 * reads them back, both to pre-check the checkboxes and, through `getFilteredMessagesAndSort`, to
 * choose which messages appear. The table shows at most the final 100 messages of the sorted
 * result, each with a severity CSS class and a date and time in the current user's time zone.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.export.ExportLogImpl;
import jetbrains.youtrack.jetpass.export.ExportMessageImpl;
import jetbrains.youtrack.jetpass.export.MessageSeverityImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ExportLog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Starts as true in `initTemplateProperties` and is overwritten by the "showWarns" change
   * handler; passed to `ExportLogImpl.filter` and used as the initial checkbox state.
   */
  private boolean showWarnings;
  /**
   * Same lifecycle as `showWarnings`, but driven by the "showInfos" checkbox.
   */
  private boolean showInfos;

  public ExportLog_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ExportLog_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ExportLog_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ExportLog_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone component with no controller or parent, bound to the "ExportLog" template name.
   */
  public ExportLog_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "ExportLog", templateParameters);
  }

  public ExportLog_HtmlTemplateComponent() {
    super(null, null, "ExportLog");
  }

  /**
   * Each handler is keyed on the "change" event of its checkbox widget, so toggling a box posts
   * back, stores the new value and re-renders the panel.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("showInfos").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The field must be assigned before the refresh is queued, because the re-render reads it
        // both for the checked state and for the message filter.
        ExportLog_HtmlTemplateComponent.this.showInfos = ControllerOperations.getLabeledInputValue(ExportLog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("showInfos")).getWidgetId(), Boolean.class);
        Widget.addCommandResponseSafe(ExportLog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ExportLog_HtmlTemplateComponent.this));
      }
    }));
    // The widget is named "showWarns" but the field is `showWarnings`; both names must stay in
    // step with the render code, which uses "showWarns".
    this.addEventHandler(new TemplateEventHandler(this.getWidget("showWarns").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ExportLog_HtmlTemplateComponent.this.showWarnings = ControllerOperations.getLabeledInputValue(ExportLog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("showWarns")).getWidgetId(), Boolean.class);
        Widget.addCommandResponseSafe(ExportLog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ExportLog_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Both defaults are true, so a fresh panel shows every severity the filter lets through until a
   * box is cleared.
   */
  protected void initTemplateProperties() {
    this.showWarnings = true;
    this.showInfos = true;
  }

  /**
   * The element id is the "id" request parameter, falling back to the full labeled name of
   * "export"; it is registered as the refresh target so a later `HtmlTemplate.refresh` replaces
   * this div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("export"));
    this.setRefreshElementId(id);
    // When `tryRenderHidden` handles the element, nothing else is written, not even the enclosing
    // div.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("export"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("export"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jetpass-export-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Without an export log, only the empty panel div is emitted; no checkboxes or table are
    // rendered.
    if (!EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("exportLog"), null)) {
      builderContext.appendIndent();
      builderContext.append("<strong>JetPass Export Progress</strong>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jetpass-log-level\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showWarns"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The current field value is registered as this input's value and emitted as `checked` when
      // it converts to true, so after a refresh the box reflects what the handler stored.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(showWarnings), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showWarnsLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarnsLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's `for` targets the checkbox id, so clicking the label toggles the box and fires
      // its change event.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showWarns"))));
      builderContext.append("\">Show Warnings</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jetpass-log-level\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showInfos"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Same pattern as the warnings checkbox, backed by `showInfos`.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(showInfos), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showInfosLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfosLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showInfos"))));
      builderContext.append("\">Show Infos</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Two columns: the message text takes the free width, and the second, 120 pixels wide, holds
      // the date and time.
      builderContext.append("<table");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("message_list"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("message_list"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jetpass-log-table\"");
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
      // Messages come from the log's "messages" link, are filtered and sorted by timestamp, and
      // `tail(100)` keeps only the last 100 of that order. For example, 250 matching messages
      // render items 151 to 250, and 40 render all 40.
      for (Entity message : Sequence.fromIterable(((ExportLog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFilteredMessagesAndSort(AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("exportLog"), "messages"))).tail(100)) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // The row class comes from the message's severity entity and is HTML-escaped before it
        // goes into the attribute.
        builderContext.append(HtmlStringUtil.html(((MessageSeverityImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "severity"), "MessageSeverity")).getCSSClass(AssociationSemantics.getToOne(message, "severity"))));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // `getMessageHtml` output is appended as markup, without the `HtmlStringUtil.html`
        // escaping used for the other values.
        builderContext.append(((ExportMessageImpl) DnqUtils.getPersistentClassInstance(message, "ExportMessage")).getMessageHtml(message));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The stored timestamp is converted to the current user's time zone and printed with the
        // "humanDate" formatter in an English locale.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(message, "timestamp", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), Locale.ENGLISH)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("|");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Same timestamp and conversion, printed with "humanTime"; the two parts are separated by
        // the "|" line above.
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
    // Runs in both branches and closes the div opened before the null check.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Stores the new log when it differs from the current one, or when it is null, so null always
   * clears the parameter. An equal non-null log leaves the parameter as it is, but a refresh is
   * queued in every case.
   */
  public void update(final Entity profile) {
    if (!EntityOperations.equals((Entity) this.getTemplateParameters().get("exportLog"), profile) || EntityOperations.equals(profile, null)) {
      this.getTemplateParameters().put("exportLog", profile);
    }
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  public Iterable<Entity> getFilteredMessagesAndSort(final Iterable<Entity> messages) {
    // The filter runs with the current checkbox flags, and the result is then queried as
    // "ExportMessage" entities sorted on "timestamp". That order decides which 100 messages the
    // render loop keeps.
    return QueryOperations.query(ExportLogImpl.filter(messages, this.showInfos, this.showWarnings), "ExportMessage", new SortByProperty(null, "timestamp", true));
  }
}
