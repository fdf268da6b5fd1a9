/*
 * Builds an administrator-only diagnostics page as a two-column HTML table. The figures are read
 * live from the JVM, the session manager, the persistent entity store, the text index and several
 * job processors. Each label comes from the localizer, and each value is escaped before output.
 * After the table, renderTemplate reuses or creates a NerdyTelemetry child and emits a hidden
 * ticker span; the tick handler from initEventHandlers answers each tick with a refresh of this
 * component, so the panel is re-rendered on that schedule. onEnter must run before rendering,
 * because the uptime row formats through the printer that onEnter creates.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.dates.runtime.LocalizedPeriodPrinter;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;

import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodPrinter;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "Telemetry" template. The constructors without a name argument pass
 * that fixed name, and the others take the template name from the caller. The only instance state
 * is the period printer.
 */
public class Telemetry_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Created in onEnter and used only by getUptime. It stays null until onEnter runs, so calling
   * getUptime earlier throws a NullPointerException.
   */
  private PeriodPrinter printer;



  /**
   * The constructors differ only in which of controller and parent the caller supplies; each one
   * not supplied is passed to the superclass as null.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Telemetry_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Telemetry_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Telemetry_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level forms with neither controller nor parent, fixed to the template name "Telemetry";
   * this one also accepts caller-supplied parameters.
   */
  public Telemetry_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Telemetry", templateParameters);
  }

  public Telemetry_RootHtmlTemplateComponent() {
    super(null, null, "Telemetry");
  }

  
  /**
   * Wires the refresh loop. The ticker span written at the end of renderTemplate raises "tick"
   * events, and this handler turns each one into a refresh command for this component.
   */
  protected void initEventHandlers() {
  
    this.addEventHandler(new TemplateEventHandler(getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // addCommandResponseSafe queues the HtmlTemplate.refresh command for this component as the
        // response to the tick, which leads to renderTemplate running again with fresh figures.
        Widget.addCommandResponseSafe(Telemetry_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Telemetry_RootHtmlTemplateComponent.this));
      }
    }));
  
  }

  
  /**
   * Sets only the page title. The message is localized with the builder context passed as its
   * argument.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Telemetry.Telemetry", new Object[]{builderContext}));
  }

  
  /**
   * Grants access only when the current resident user holds the ADMIN_APP permission, checked
   * against that same resident.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  
  /**
   * Runs on entering the page and creates a new localized period printer, replacing any earlier
   * one.
   */
  protected void onEnter() {
    this.printer = new LocalizedPeriodPrinter();
  }

  
  /**
   * Writes a div holding the statistics table, the NerdyTelemetry child and the ticker span. Every
   * value is read at render time, so each refresh shows current figures. Each increaseIndent is
   * matched by a decreaseIndent before its closing tag, which keeps the output indentation
   * balanced; a row added here needs the same pairing.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh element id is derived from the full labeled input name of "systemPanel". The
    // div's id attribute below is built from that same input name.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("systemPanel")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, this method writes nothing further and returns with only
    // the refresh id recorded.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute receives the reference path of "systemPanel" from the current template
    // component; the ticker span near the end gets its own path the same way.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("systemPanel"));
    builderContext.append("\"");
    // Lets the framework add its template-parameter attributes to the open div tag before the id
    // attribute is written.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" ");
    builderContext.append("id" + "=" + "\"");
    // checkId resolves the id, and the result is HTML-escaped before it goes into the attribute
    // value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("systemPanel")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Available_processors", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The number of processors the JVM reports at this moment, escaped as text.
    builderContext.append(HtmlStringUtil.html(Runtime.getRuntime().availableProcessors()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Available_memory", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // maxMemory is the most heap the JVM will attempt to use, not what it holds now.
    // formatMemorySize turns the byte count into display text.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Allocated_memory", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // totalMemory is the heap currently reserved by the JVM, which can grow up to the maximum
    // shown in the previous row.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Used_memory", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Used heap is reserved minus free. For example, with 512 MB reserved and 128 MB free, the row
    // shows 384 MB.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Uptime", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.{0}_started_at{1}", builderContext, new Object[]{HtmlStringUtil.html(((Telemetry_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUptime()), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(MaintenanceUtil.getStartTime(), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()))});
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Online_users", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Users_{0}_max_is_{1}_{2}", builderContext, new Object[]{((SessionManager)ServiceLocator.getBean("sessionManager")).getUsersCount(), ((SessionManager)ServiceLocator.getBean("sessionManager")).getMaxUsersCountEver(), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((SessionManager)ServiceLocator.getBean("sessionManager")).getMaxUsersCountEverDate(), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()))});
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Sessions_{0}", builderContext, new Object[]{((SessionManager)ServiceLocator.getBean("sessionManager")).getSessionsCount()});
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Windows_{0}", builderContext, new Object[]{((SessionManager)ServiceLocator.getBean("sessionManager")).getWindowsCount()});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Database_size_without_blobs", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The persistent entity store's size, passed through formatDiskSpace for display.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatDiskSpace(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getStoreSize())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Text_index_size", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The text index store's size, formatted the same way as the database size above.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatDiskSpace(((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getStoreSize())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string only emits a blank indented line; it adds nothing to the table
    // structure.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Database_background_threads", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The thread count of the entity store's asynchronous processor.
    builderContext.append(HtmlStringUtil.html(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getAsyncProcessor().getThreadCount()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Pending_asynchronous_jobs", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The number of jobs waiting in that same asynchronous processor.
    builderContext.append(HtmlStringUtil.html(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getAsyncProcessor().pendingJobs()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Number_of_cached_results_in_the_database_queries_cache", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // count() of the entity iterable cache, shown under the label for cached query results.
    builderContext.append(HtmlStringUtil.html(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().count()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Database_queries_cache_hit_rate", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // formatFractionInPercents receives the raw hit rate as a fraction and shows it as a
    // percentage, so 0.75 is displayed as a percent figure rather than as 0.75.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().hitRate())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Blob_strings_cache_hit_rate", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The same percentage formatting, applied to the blob vault's string content cache hit rate.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getBlobVault().getStringContentCacheHitRate())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Total_transactions", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The total transaction count from the entity store, printed as an unformatted number.
    builderContext.append(HtmlStringUtil.html(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getTransactionCount()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Transactions_per_second", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Transactions per second, and requests per second below, are rates, so they go through
    // formatFraction rather than the percent formatter.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFraction(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getTransactionsPerSecond())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Requests_per_second", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The request rate is read statically from MainServlet rather than from a bean.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFraction(MainServlet.getRequestsPerSecond())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Notification_Analyzer_Queue_Size", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The queue size is the sum of ordinary and timed pending jobs; for example, 4 pending plus 2
    // timed shows 6. The bean is looked up once for each term.
    builderContext.append(HtmlStringUtil.html(((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).pendingJobs() + ((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).pendingTimedJobs()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.Notification_Sender_Queue_Size", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The same sum for the processor registered as "notificationJobProcessor".
    builderContext.append(HtmlStringUtil.html(((NotificationJobProcessor)ServiceLocator.getBean("notificationJobProcessor")).pendingJobs() + ((NotificationJobProcessor)ServiceLocator.getBean("notificationJobProcessor")).pendingTimedJobs()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Telemetry.User_Action_Job_Processor_Queue_Size", builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The same sum for the user action job processor. The cell then adds a line break and a
    // description of the job running now.
    builderContext.append(HtmlStringUtil.html(((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("userActionJobProcessor")).pendingJobs() + ((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("userActionJobProcessor")).pendingTimedJobs()));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // getCurrentUserActionJobMessage is reached through the current template component. It returns
    // either the running job's name or a no-job message, which is escaped here.
    builderContext.append(HtmlStringUtil.html(((Telemetry_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCurrentUserActionJobMessage()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // A new empty parameter map is built on every render, so the child never keeps parameters from
    // an earlier pass.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "NerdyTelemetry";
      // An existing child from the previous build is reused, and only its parameters are replaced.
      // Otherwise a new child is created with this component as its parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new NerdyTelemetry_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current template component, the child is built detached, with no controller,
      // parent or template name.
      childTemplateComponent = new NerdyTelemetry_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // Sets the child's reference name to the same string used as its template name.
    childTemplateComponent.setRefName("NerdyTelemetry");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name, the same name passed to
      // getOldChildTemplateComponent above.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its own markup here, between the table and the ticker span.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // hidden ticker widget that fires the refresh event every 3000 ms
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    // The ticker span gets its cn path and id from the "ticker" input, the widget whose tick event
    // initEventHandlers subscribes to.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ticker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" ");
    builderContext.append("id" + "=" + "\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ticker")})));
    builderContext.append("\"");
    builderContext.append(" ");
    builderContext.append("interval" + "=" + "\"");
    // The interval value 3000 is turned into attribute text through the typeConvertManager bean
    // and then escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(3000))));
    builderContext.append("\"");
    builderContext.append(" ");
    builderContext.append("class" + "=" + "\"");
    // The hidden class keeps the ticker span out of view; its role on the page is to raise the
    // tick events.
    builderContext.append("hidden");
    builderContext.append("\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    // Closes the indentation level opened after the div start tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  
  }

  
  /**
   * Builds the component tree without writing markup. It performs the same reuse-or-create of the
   * NerdyTelemetry child as renderTemplate, then buildComponentTree recurses into that child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "NerdyTelemetry";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new NerdyTelemetry_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration here sits inside the branch, so it happens only when a current template
      // component exists.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current template component, the child is made through its parameters-only
      // constructor and is attached to no parent.
      childTemplateComponent = new NerdyTelemetry_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  
  /**
   * Asks the user action job container for the name of the job it is running and wraps that name
   * in a localized message.
   */
  public String getCurrentUserActionJobMessage() {
    final String currentJobName = ((UserActionJobContainer)ServiceLocator.getBean("userActionJobContainer")).getCurrentJobName();
    // A null name means no job is executing. In that case the argument-free alternative message is
    // returned instead.
    if (currentJobName != null) {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Telemetry_TemplateController.Current_job_name_{0}", new Object[]{currentJobName});
    } else {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Telemetry_TemplateController.There_is_no_executing_job", new Object[0]);
    }
  }

  
  /**
   * Renders the time since start as localized text, using the printer that onEnter created.
   */
  public String getUptime() {
    StringBuffer buff = new StringBuffer();
    // The uptime is wrapped in a Joda Period. If it is a long, Joda reads it as milliseconds, so
    // 5,400,000 becomes 1 hour 30 minutes. The result is printed in the localizer's locale into
    // the buffer.
    printer.printTo(buff, new Period(MaintenanceUtil.getUptime()), ((Localizer)ServiceLocator.getBean("localizer")).getLocale());
    return buff.toString();
  }

  /**
   * When a template action controller is present, the component starts with a new empty parameter
   * map. Otherwise the superclass supplies the initial parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

}
