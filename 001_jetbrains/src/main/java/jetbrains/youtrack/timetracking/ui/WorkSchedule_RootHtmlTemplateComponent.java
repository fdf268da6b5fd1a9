/*
 * Renders the admin panel for the work schedule: a text input for hours per day, a multi-select
 * combobox of week days, and, when a feature flag is on, a nested WorkItemTypes component. onEnter
 * loads the settings entity from the ServiceLocator and stores it with its current work days in
 * two fields, which rendering and the event handlers then share. While rendering, each input is
 * registered as a bound value whose populator writes posted data back: hours go straight into the
 * entity, and days go into the workDays field. The Select and UnSelect handlers then persist
 * workDays through setWorkWeekDays and refresh the panel. The load handler sends the client
 * combobox the full day list and the selected ids as JavaScript, and access needs the current
 * user's ADMIN_APP permission.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WeekDays;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component named "WorkSchedule"; the two fields below are filled in onEnter and
 * used by both renderTemplate and the event handlers.
 */
public class WorkSchedule_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Settings entity taken from the "workTimeSettings" bean; it stays null until onEnter runs, so
   * rendering or handling events before that would fail on the casts and calls that use it.
   */
  private Entity workTimeSettings;
  /**
   * Selected work days, first read from the entity in onEnter, then replaced with posted values by
   * the workDaysOfWeek populators, and written back to the entity only by the Select and UnSelect
   * handlers.
   */
  private Iterable<WeekDays> workDays;

  /**
   * Each constructor passes null to TemplateComponent for whichever of action controller or parent
   * it is not given; the two that take no template name use "WorkSchedule".
   */
  public WorkSchedule_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkSchedule_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkSchedule_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkSchedule_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkSchedule_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkSchedule", templateParameters);
  }

  public WorkSchedule_RootHtmlTemplateComponent() {
    super(null, null, "WorkSchedule");
  }

  /**
   * Wires client widget events to server code; the widget names must match the labeled input names
   * used in renderTemplate ("hoursADay", "workDaysOfWeek").
   */
  protected void initEventHandlers() {
    // The handler body is empty; the hours value reaches the entity through the populator
    // registered for this input in renderTemplate, not here.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("hoursADay").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }));
    // Persists the whole current workDays set, as filled by the populator from posted values,
    // rather than the single day picked, then queues a refresh of this component so the checkbox
    // states are rendered again.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("workDaysOfWeek").getEventName("Select"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(workTimeSettings, "WorkTimeSettings")).setWorkWeekDays(workDays, workTimeSettings);
        Widget.addCommandResponseSafe(WorkSchedule_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(WorkSchedule_RootHtmlTemplateComponent.this));
      }
    }));
    // Identical to the Select handler: unselecting also saves the full workDays set and refreshes,
    // so both directions go through one write path.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("workDaysOfWeek").getEventName("UnSelect"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(workTimeSettings, "WorkTimeSettings")).setWorkWeekDays(workDays, workTimeSettings);
        Widget.addCommandResponseSafe(WorkSchedule_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(WorkSchedule_RootHtmlTemplateComponent.this));
      }
    }));
    // On load, sends the client combobox all week days and the currently selected ones
    this.addEventHandler(new TemplateEventHandler(this.getWidget("workDaysOfWeek").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Builds a JavaScript snippet of the form cr.findGlobal("<widget id>", []).update([all
        // days], [selected ids]) and sends it to the client as an eval response.
        WorkSchedule_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "workDaysOfWeek"))));
            builderContext.append("\", []).update([");
            // The first flag keeps commas between entries only; three days give {…},{…},{…} with
            // no leading or trailing comma, and an empty sequence gives [].
            boolean first = true;
            _FunctionTypes._return_P1_E0<String, WeekDays> renderer = new _FunctionTypes._return_P1_E0<String, WeekDays>() {
              public String invoke(WeekDays day) {
                return day.getLocalizedName();
              }
            };
            // Lists every week day from the settings, not just the selected ones; each entry pairs
            // the localized name with an id made by typeConvertManager.
            for (WeekDays r : Sequence.fromIterable(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(workTimeSettings, "WorkTimeSettings")).getAllWeekDays(workTimeSettings))) {
              String v = renderer.invoke(r);
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id uses the same typeConvertManager conversion as the _id attributes written
              // in renderTemplate, so the client can match these entries to the rendered list
              // items; both strings are JS-escaped.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean firstEntry = true;
            // Registers workDays again as a multi-valued bound input (final argument true) under
            // the workDaysOfWeek post name, and iterates the value it returns as the selected set.
            for (Object r : Sequence.fromIterable(InputUtil.toSequence((Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(workDays, new ValuePopulator() {
              @SuppressWarnings(value = "unchecked")
              public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<WeekDays>> typedBv = (BoundValue<Iterable<WeekDays>>) bv;
                // Replaces workDays with all posted WeekDays values for this input; the Select and
                // UnSelect handlers then save that set.
                workDays = (Iterable<WeekDays>) typedBv.getParameterValues(WeekDays.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workDaysOfWeek"), true), true)))) {
              if (!firstEntry) {
                builderContext.append(",");
              } else {
                firstEntry = false;
              }
              builderContext.append("\"");
              // Each selected day is written as a quoted id string, converted the same way as the
              // ids in the first array, so selection is matched by id.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the selected-ids array and the update call; the snippet ends with two new
            // lines.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, WorkSchedule_RootHtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Sets the page title from a localized message whose {0} is the application name, HTML-escaped
   * before substitution.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkSchedule.Work_Schedule_Settings_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  /**
   * Only users whose User instance reports ADMIN_APP permission may open this page; the current
   * resident is passed both as the instance and as the argument.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Must run before rendering and events; it takes a snapshot of the stored work days into
   * workDays, which later posts may replace.
   */
  protected void onEnter() {
    this.workTimeSettings = (Entity) ServiceLocator.getBean("workTimeSettings");
    this.workDays = ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(this.workTimeSettings, "WorkTimeSettings")).getWorkWeekDays(this.workTimeSettings);
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Resolves the element id for the "wss" root div and records it as the refresh element, so
    // HtmlTemplate.refresh in the handlers targets this div; tryRenderHidden may end rendering
    // here.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wss"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wss"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The same id is checked and HTML-escaped before it is written into the id attribute of the
    // root div.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wss"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r ttrack-admin\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkSchedule.Time_Tracking_Settings", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkSchedule.description_1", builderContext);
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The help link is the configured help base URL with "Time+Tracking" appended, HTML-escaped as
    // one attribute value.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Time+Tracking"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkSchedule.Read_more", builderContext);
    builderContext.appendIndent();
    builderContext.append("&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hoursADayLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hoursADayLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"ttrack-admin__general__label\"");
    builderContext.append(" for=\"");
    // The label's for attribute is resolved the same way as the hoursADay input's id, so the two
    // stay linked.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hoursADay")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkSchedule.Hours_per_day", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input's name is the post parameter name under which the hours value is read back when
    // the form is posted.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hoursADay"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hoursADay"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hoursADay"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Registers the current hoursADay value (an Integer, null if unset) as a single-valued bound
    // input (final argument false) and writes the returned value, HTML-escaped, into the value
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(workTimeSettings, "hoursADay", Integer.class, null), new ValuePopulator() {
      @SuppressWarnings(value = "unchecked")
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Integer> typedBv = (BoundValue<Integer>) bv;
        // On post, reads the parameter as an int and stores it into the entity's hoursADay field,
        // then binds the input to that entity id and field name.
        PrimitiveAssociationSemantics.set(workTimeSettings, "hoursADay", (Comparable) typedBv.getParameterValue(int.class), Integer.class);
        typedBv.addFieldBinding(EntityFieldHandler.create(workTimeSettings.getId(), "hoursADay"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hoursADay"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("workDaysOfWeekLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workDaysOfWeekLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"ttrack-admin__general__label\"");
    builderContext.append(" for=\"");
    // Same id resolution as the hidden workDaysOfWeek input below, so the label points at it.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workDaysOfWeek")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkSchedule.Workdays", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Combobox markup: a hidden input carries the widget's id and ref path for client scripts,
    // while the visible option list is rendered here and filled again by the load handler.
    builderContext.append("<div class=\"combobox multi ttrack-admin__general__combo\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\" style=\"display: none\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("workDaysOfWeek"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workDaysOfWeek"))));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"contentWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"comboboxList\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Tracks whether any day was listed, so an empty day list still renders a placeholder item.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<String, WeekDays> renderer = new _FunctionTypes._return_P1_E0<String, WeekDays>() {
      public String invoke(WeekDays day) {
        return day.getLocalizedName();
      }
    };
    // Renders one list item per week day, with the localized name as text and the
    // typeConvertManager id as _id.
    for (WeekDays r : Sequence.fromIterable(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(workTimeSettings, "WorkTimeSettings")).getAllWeekDays(workTimeSettings))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // Registers the multi-valued workDays input for every day and checks whether the day is in
      // the returned set; if it holds Monday to Friday, Saturday gets "unchecked" and Monday gets
      // "checked".
      String c = (Sequence.fromIterable(InputUtil.toSequence((Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(workDays, new ValuePopulator() {
        @SuppressWarnings(value = "unchecked")
        public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<WeekDays>> typedBv = (BoundValue<Iterable<WeekDays>>) bv;
          workDays = (Iterable<WeekDays>) typedBv.getParameterValues(WeekDays.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workDaysOfWeek"), true), true))).contains(r) ? "checked" : "unchecked");
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // The _id value must equal the id sent by the load handler for the same day, since both use
      // the same conversion.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"checkbox ");
      builderContext.append(c);
      builderContext.append("\">&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span>");
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // With no week days at all, a single "nomatch" item showing "<empty list>" is written instead
    // of options.
    if (!(hasOptions)) {
      builderContext.appendIndent();
      builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The WorkItemTypes child is rendered only when its feature flag is on; an existing child of
    // that name from the earlier tree is reused with new parameters instead of being created
    // again.
    if (((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
      // The child gets an empty parameter map; reused children have their parameters replaced by
      // it.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "WorkItemTypes";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WorkItemTypes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created with no controller, parent or name.
        childTemplateComponent = new WorkItemTypes_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("WorkItemTypes");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registers the child under its template name so it can be found again as the old child on
        // the next render.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Builds the child's output in place inside the panel content div, before that div and the
      // root div are closed.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without output, choosing or creating the WorkItemTypes child under
   * the same flag and reuse rules as renderTemplate; it must stay in step with it so both see the
   * same child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "WorkItemTypes";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WorkItemTypes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here the child is attached directly to the current component; with no current component
        // it is created through the parameter-map constructor and left unattached.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new WorkItemTypes_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so its own components are built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * When an action controller is set, template parameters start as a new empty map; otherwise the
   * parent class supplies them.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
