/*
 * Builds the admin "Event Browser" page: a wrapper div holding a time interval picker child
 * ("ip"), a Find button and an event list child ("sel"). Clicking Find reads the from/till bounds
 * from the "ip" child and queries PersistentEvent entities by their timestamp property. It then
 * reports the count and refreshes the component, so the new result reaches "sel" as its "events"
 * parameter. The events field and the formatter are shared state that feed both children on every
 * render and tree build. Only users with the ADMIN_APP permission get access, and "debug"/"repair"
 * arrive as action parameters that default to false.
 */
package jetbrains.charisma.smartui.eventBrowser;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EventBrowser_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Result of the last Find; starts as an empty PersistentEvent query set in
   * initTemplateProperties and is handed to the "sel" child on each render or tree build.
   */
  private Iterable<Entity> events;
  /**
   * Shared by the picker child, which receives it as its "formatter" parameter, and by the error
   * message in getEvents, so both show times in the same pattern.
   */
  private DateTimeFormatter formatter;

  public EventBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EventBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EventBrowser", templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent() {
    super(null, null, "EventBrowser");
  }

  protected void initEventHandlers() {
    // Bound to the click event of the widget whose cn is the "find" ref path; renderTemplate emits
    // that button.
    addEventHandler(new TemplateEventHandler(getWidget("find").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // The query must run before the message and refresh, because both read the new events
        // value and the refresh re-renders "sel" with it.
        EventBrowser_RootHtmlTemplateComponent.this.events = EventBrowser_RootHtmlTemplateComponent.this.getEvents();
        Widget.addCommandResponseSafe(EventBrowser_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EventBrowser_RootHtmlTemplateComponent.this, "Found " + QueryOperations.getSize(EventBrowser_RootHtmlTemplateComponent.this.events) + " event(s)"));
        Widget.addCommandResponseSafe(EventBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EventBrowser_RootHtmlTemplateComponent.this));
      }
    }));
  }

  protected void initTemplateProperties() {
    // basic properties
    this.events = QueryOperations.empty("PersistentEvent");
    this.formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title joins a fixed prefix with the application name taken from the centralManager
    // bean.
    MapSequence.fromMap(templateParameters).put("title", "Event Browser | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted only when the current user, taken as its persistent User class, has the
    // ADMIN_APP permission.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // Missing flags are set to false so that the Boolean read later for "repair" and passed to
    // "sel" is never null.
    if (getTemplateParameters().get("debug") == null) {
      getTemplateParameters().put("debug", false);
    }
    if (getTemplateParameters().get("repair") == null) {
      getTemplateParameters().put("repair", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labeled input name of "eBrowser"; registering it as the refresh
    // element lets a refresh replace this div, and tryRenderHidden can end rendering early.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eBrowser")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eBrowser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eBrowser")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // template parameters
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // Child parameters are rebuilt on every render, so the picker always receives the current
    // formatter.
    childTemplateParameters1.put("formatter", this.formatter);
    TemplateComponent childTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (childTemplateComponent1 != null) {
      String childTemplateName = "ip";
      // An existing "ip" child from the previous build is reused and only given new parameters; a
      // new picker is made only when none exists, so getEvents reads the same instance that was
      // shown.
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new TimeIntervalPicker_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      // With no current component, the picker is built without a parent and is not registered as a
      // child.
      childTemplateComponent1 = new TimeIntervalPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("ip");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The picker is rendered inline here, between the div opening and the Find button.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("find"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("find")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Find</button>");
    builderContext.appendNewLine();

    // template parameters
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("events", this.events);
    // The "repair" flag of this component, defaulted in onEnter, is forwarded to the event list.
    childTemplateParameters.put("repair", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"));
    TemplateComponent childTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (childTemplateComponent != null) {
      String childTemplateName = "sel";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new DebugEventList_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new DebugEventList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("sel");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child setup of renderTemplate without writing HTML, using the same names "ip" and
   * "sel" and the same parameters so both paths produce matching children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // template parameters
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("formatter", this.formatter);
    TemplateComponent childTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (childTemplateComponent1 != null) {
      String childTemplateName = "ip";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new TimeIntervalPicker_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName, childTemplateParameters1);
      }
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      // Without a current component, a standalone picker is made through its parameter-only
      // constructor.
      childTemplateComponent1 = new TimeIntervalPicker_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // template parameters
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("events", this.events);
    childTemplateParameters.put("repair", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"));
    TemplateComponent childTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (childTemplateComponent != null) {
      String childTemplateName = "sel";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new DebugEventList_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName, childTemplateParameters);
      }
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new DebugEventList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

  }

  private Iterable<Entity> getEvents() {
    // Both bounds are read from the "ip" child registered under that name during the last build or
    // render.
    Long from = TimeIntervalPicker_HtmlTemplateComponent.get$From((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip"));
    Long till = TimeIntervalPicker_HtmlTemplateComponent.get$Till((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip"));
    // The comparison works at millisecond granularity: from 2000 and till 2000 gives GE true, so
    // an error message is shown and an empty result is returned instead of a query.
    if (DateTimeOperations.compare(from, CompareType.GE, till, DateTimeFieldType.millisOfSecond())) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "FROM: " + Utils.timeToString(from.longValue(), formatter) + "  >= TILL: " + Utils.timeToString(till.longValue(), formatter)));
      return QueryOperations.empty("PersistentEvent");
    }

    // The two ranges, one from "from" up to positive infinity and one from negative infinity down
    // to "till", are combined with And, so only events whose timestamp lies between both bounds
    // match.
    return QueryOperations.query(null, "PersistentEvent",
      new And(
        new PropertyRange("timestamp",
          from, PrimitiveAssociationSemantics.positiveInfinity(Long.class)),
        new PropertyRange("timestamp",
          PrimitiveAssociationSemantics.negativeInfinity(Long.class), till)));
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {

    // Only a request-driven component has an action controller; otherwise the superclass supplies
    // the parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The raw "debug" and "repair" request strings are converted to boolean by the
      // typeConvertManager bean; onEnter later replaces a null result with false.
      MapSequence.fromMap(rootMap).put("debug", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("debug"), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("repair", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("repair"), boolean.class.getName()));

      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
