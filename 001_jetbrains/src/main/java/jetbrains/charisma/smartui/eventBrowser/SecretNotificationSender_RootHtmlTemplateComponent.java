/*
 * Builds an admin page that collects recorded events in a chosen time interval, merges them into
 * changes, lists them, and can queue each change for notification analysis. A child picker
 * registered as "ip" supplies the from and till bounds. The Find handler checks those bounds and
 * calls find(), which refills the shared changes list from ConvertionUtils.convertInMemory through
 * EventMethods.merge and then refreshes the page. renderTemplate draws one block per change from
 * that list, and Sort and Send also act on it. Long searches and every Send first show a browser
 * confirm, and that script calls back into the methodCall_ handlers registered here.
 */
package jetbrains.charisma.smartui.eventBrowser;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.event.ConvertionUtils;
import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.analyzer.MergedEventAnalyzer;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class SecretNotificationSender_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the result of the last search and lives on the component between requests. find() clears
   * and refills it in place, the Sort handler replaces it with a sorted copy, and renderTemplate,
   * send() and createBeforeSendMessage() only read it.
   */
  private List<MergedEvents> changes;
  /**
   * Uses the pattern yyyy-MM-dd HH:mm, so a value renders like 2020-01-31 14:05. It is passed to
   * the "ip" picker as a template parameter and is also used for the error text and the bold
   * timestamp of each change.
   */
  private DateTimeFormatter formatter;
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Root constructors with no controller or parent default the template name to
   * "SecretNotificationSender".
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SecretNotificationSender", templateParameters);
  }
  public SecretNotificationSender_RootHtmlTemplateComponent() {
    super(null, null, "SecretNotificationSender");
  }
  /**
   * Registers click handlers for the find, send and sort widgets, plus method-call handlers that
   * the generated confirm scripts invoke by event path.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("find").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the bounds from the child component registered under "ip", so the picker must
        // already have been built by renderTemplate or doBuildComponentTree before this click
        // arrives.
        Long from = 
          TimeIntervalPicker_HtmlTemplateComponent.get$From(((TimeIntervalPicker_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SecretNotificationSender_RootHtmlTemplateComponent.this).get("ip")));
        Long till = 
          TimeIntervalPicker_HtmlTemplateComponent.get$Till(((TimeIntervalPicker_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SecretNotificationSender_RootHtmlTemplateComponent.this).get("ip")));
        // The check is GE, so equal bounds are rejected as well as reversed ones. For example,
        // from = till shows "FROM: x  >= TILL: x" with both times formatted, and no search runs.
        if (DateTimeOperations.compare(from, CompareType.GE, till, DateTimeFieldType.millisOfSecond())) {
          Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SecretNotificationSender_RootHtmlTemplateComponent.this, "FROM: " + Utils.timeToString(from, formatter) + "  >= TILL: " + Utils.timeToString(till, formatter)));
        } else {
          // intervals longer than a week need a confirmation before merging
          if (DateTimeOperations.compare(DateTimeArithmetics.minus(till, Period.weeks(1)), CompareType.GT, from, DateTimeFieldType.millisOfSecond())) {
            // The merge runs only if the user accepts the browser confirm, which calls
            // methodCall_find and so reaches find() in a later request. A span of exactly seven
            // days fails the strict GT test and skips this prompt.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("if (window.confirm(\"You want to merge events for more than 1 week. Continue?\")) {");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("Webr.Event.callMethod(\"");
                // The event path is escaped with JsStringUtil.stringLiteral because it is written
                // inside a double-quoted JavaScript string.
                builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_find")));
                builderContext.append("\", {});");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, SecretNotificationSender_RootHtmlTemplateComponent.this)));
          } else {
            // For intervals of a week or less, the search runs at once in this request and needs
            // no second round trip.
            find();
          }
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("send").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // With nothing found there is nothing to queue, so only an info message is shown and no
        // confirm script is sent.
        if (ListSequence.fromList(changes).isEmpty()) {
          Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(SecretNotificationSender_RootHtmlTemplateComponent.this, "No changes found"));
        } else {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"");
              // The message is built when the button is clicked, so the pending job count reflects
              // that moment. It is escaped because it sits inside the quoted confirm argument.
              builderContext.append(JsStringUtil.stringLiteral(createBeforeSendMessage()));
              builderContext.append("\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_send")));
              builderContext.append("\", {});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, SecretNotificationSender_RootHtmlTemplateComponent.this)));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("sort").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Orders changes by the timestamp of each change's last event, with the boolean flag
        // choosing the direction. The result is a new list that replaces the field, so later
        // renders and send() use the new order.
        changes = ListSequence.fromList(changes).sort(new ISelector<MergedEvents, Comparable<?>>() {
          public Comparable<?> select(MergedEvents it) {
            return (Long) PrimitiveAssociationSemantics.get(it.getLastEvent(), "timestamp", null);
          }
        }, true).toListSequence();
        Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(SecretNotificationSender_RootHtmlTemplateComponent.this, "Sorting successfully completed"));
        // The refresh redraws the component so that the listed changes appear in their new order.
        Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(SecretNotificationSender_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createBeforeSendMessage")) {
      public void handle() {
        createBeforeSendMessage();
      }
    });
    // These method-call paths are the targets of Webr.Event.callMethod in the confirm scripts.
    // send() and find() therefore run in the follow-up request that the browser makes after the
    // user confirms.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_send")) {
      public void handle() {
        send();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_find")) {
      public void handle() {
        find();
      }
    });
  }
  /**
   * Each component instance starts with an empty changes list, which renders as "No changes found"
   * and hides Send.
   */
  protected void initTemplateProperties() {
    changes = ListSequence.fromList(new ArrayList<MergedEvents>());
    formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
  }
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title is "Sender | " followed by the application name from the centralManager bean.
    MapSequence.<String, Object>fromMap(templateParameters).put("title", "Sender | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted only when the current user holds the ADMIN_APP permission.
    return ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The id comes from the labeled input name "browser" and is set as the refresh element id, so
    // HtmlTemplate.refresh redraws this outer div.
    id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browser")});
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the output, none of the markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("browser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browser")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The picker receives this component's formatter, so its dates use the same pattern as the
      // rest of the page.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("formatter", this.formatter);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";
        // The picker from the previous render is reused when it exists, so the interval the user
        // chose survives a refresh. Only its parameters are replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the picker is built without a controller, parent or name.
        childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ip");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // A picker created with the name "ip" is registered under that name, which is the key that
        // the find handlers look up.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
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
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sort"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sort")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Sort</button>");
    builderContext.appendNewLine();
    // An empty list shows a placeholder instead of change blocks, and the Send button is not
    // rendered.
    if (ListSequence.fromList(changes).isEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("No changes found");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Each change gets a header line of issue id, author visible name, bold last-event time and
      // proxy event count, for example "(3)" for three events. The issue id links to
      // HistoryBrowser with debug=true.
      for (MergedEvents change : changes) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("HistoryBrowser", "issueId", new QueryParameter("issueId", (((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(change.getIssue(), "Issue")).getId(change.getIssue())), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("debug", (boolean)true, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(change.getIssue(), "Issue")).getId(change.getIssue()))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(":");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(change.getAuthor(), "User")).getVisibleName(change.getAuthor()))));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(":");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        builderContext.append(HtmlStringUtil.html(Utils.timeToString((Long) PrimitiveAssociationSemantics.get(change.getLastEvent(), "timestamp", null), this.formatter)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(("(" + ListSequence.fromList(change.getProxyEvents()).count() + ")")));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" style=\"margin-bottom: 10px\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each proxy event of the change gets its own line, indented by a left margin and showing
        // EventMethods.toDebugString.
        for (Event ce : change.getProxyEvents()) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-left: 20px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(EventMethods.toDebugString(ce)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Send is rendered only in this non-empty branch, so the button appears only after a search
      // has found changes.
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("send"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("send")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Send</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same "ip" picker subtree as renderTemplate, with the same formatter, but writes no
   * HTML. An old child is reused here as well, and the parentless branch uses the constructor that
   * takes only parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("formatter", this.formatter);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Combines the pending job count of the notifyingAnalyzerJobProcessor bean with the size of
   * changes. For example, 5 pending and 12 changes give "Analyzer job processor now has 5. This
   * action will add more than 12  new analyzer jobs. Are you sure?".
   */
  private String createBeforeSendMessage() {
    int oldJobSize = ((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).pendingJobs();
    int newJobSize = ListSequence.fromList(changes).count();
    return "Analyzer job processor now has " + oldJobSize + ". This action will add more than " + newJobSize + "  new analyzer jobs. Are you sure?";
  }
  /**
   * Passes each change to MergedEventAnalyzer.analyze in the current list order. The list is not
   * cleared afterwards, so pressing Send again hands over the same changes.
   */
  private void send() {
    for (MergedEvents change : ListSequence.fromList(changes)) {
      MergedEventAnalyzer.analyze(change);
    }
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "" + ListSequence.fromList(changes).count() + " changes added to analyze"));
  }
  /**
   * Rereads the bounds from the "ip" picker instead of taking them from the caller, so both the
   * direct path and the confirm path use the picker's current values.
   */
  private void find() {
    Long from = TimeIntervalPicker_HtmlTemplateComponent.get$From(((TimeIntervalPicker_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ip")));
    Long till = TimeIntervalPicker_HtmlTemplateComponent.get$Till(((TimeIntervalPicker_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ip")));
    // The list is cleared in place first, so a new search replaces the earlier results instead of
    // appending to them.
    changes.clear();
    // Only the values of the map are used. Each event list is merged on its own, so a merged
    // change never combines events from two lists, and the order of changes follows the map's
    // iteration order.
    for (List<Event> events : Sequence.fromIterable(MapSequence.fromMap(ConvertionUtils.convertInMemory(from, till)).values())) {
      ListSequence.fromList(changes).addSequence(Sequence.fromIterable(EventMethods.merge(events)));
    }
    // Reports the total, such as "4 change(s) found", then refreshes so that renderTemplate shows
    // the new list and the Send button.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "" + ListSequence.fromList(changes).count() + " change(s) found"));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
  /**
   * When an action controller is present, the component gets a fresh empty parameter map.
   * Otherwise the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
