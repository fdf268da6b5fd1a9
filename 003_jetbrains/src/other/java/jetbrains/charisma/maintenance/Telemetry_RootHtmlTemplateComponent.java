/*
 * Renders a live maintenance panel: a div holding a two-column table of JVM, session,
 * database-cache and throughput figures. Every value is read fresh during rendering from Runtime,
 * SessionManager, the entity-store beans in ServiceLocator, EntityStoreSharedAsyncProcessor,
 * SizeUtil and MainServlet, so nothing is cached between renders. A "tick" event from the widget
 * named "ticker" triggers a refresh of this component, which re-runs renderTemplate and sends the
 * new markup back as a command response. All output goes through a TBuilderContext whose indent
 * level each element raises on open and lowers on close. The static getTemplateComponent either
 * takes back a child instance the builder context kept from an earlier render or creates one, then
 * gives it the parameters.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.BerkeleyDbEntityStore;
import com.jetbrains.teamsys.database.BerkeleyDbStoreConfig;
import com.jetbrains.teamsys.database.EntityStore;
import com.jetbrains.teamsys.database.async.EntityStoreSharedAsyncProcessor;

import java.util.Map;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.main._FormatTables;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Telemetry_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form with no action controller of its own; the caller supplies the template name and
   * parameters.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without parameters. getTemplateComponent uses this one and sets the parameters
   * afterwards.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller. Because the controller is non-null,
   * initTemplateParameters builds an empty parameter map instead of deferring to the base class.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Telemetry_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone form that always uses the template name "Telemetry" and has neither a parent nor a
   * controller.
   */
  public Telemetry_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Telemetry", templateParameters);
  }

  /**
   * Stand-alone form with the fixed name "Telemetry" and no parameters. getTemplateComponent uses
   * it when there is no current parent component.
   */
  public Telemetry_RootHtmlTemplateComponent() {
    super(null, null, "Telemetry");
  }

  /**
   * Wires the periodic refresh. The handler is keyed by the event name that the "ticker" widget
   * derives for "tick", so that widget must be known to this component when the handlers are set
   * up.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Builds a refresh of this whole component and queues it as the command response. The
        // refreshed markup replaces the element whose id renderTemplate registers through
        // setRefreshElementId.
        Widget.addCommandResponseSafe(Telemetry_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Telemetry_RootHtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Installs a PerRequestTransactionExecutor as this component's executor, in place of whatever
   * the base class would otherwise create.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Nothing to prepare, because renderTemplate reads every figure directly from its source while
   * it writes the row.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the panel markup. It computes the element id, registers that id for refreshes and may
   * stop early on a hidden render. Otherwise it emits the div and a table of label/value rows.
   * Each value passes through HtmlStringUtil.html before it is appended, and every increaseIndent
   * is matched by a decreaseIndent so the closing tags line up with their openers.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is derived from the labeled input name "systemPanel". The same name is passed through
    // checkId for the div's id attribute below, so the refresh target and the rendered element
    // share one id.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("systemPanel")});
    // Registered before the hidden check so that a hidden render still knows which element a later
    // tick refresh must replace.
    this.setRefreshElementId(id);
    // If the component is rendered hidden, tryRenderHidden has already produced the output and
    // none of the table is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute carries the reference path of "systemPanel" alongside the id.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("systemPanel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is HTML-escaped because it goes inside a double-quoted attribute value.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("systemPanel")))));
      builderContext.append("\"");
    }
    {
      // Closes the opening div tag only after the cn, template-parameter and id attributes have
      // been added.
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // Rows alternate: the first has no class, the second has class "odd", and so on down the
        // table. A row inserted in the middle must keep the pattern, or every row after it must
        // change its class.
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Available processors</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Counts the processors the JVM reports at this moment. The count is read on every
              // render, not once.
              builderContext.append(HtmlStringUtil.html(Runtime.getRuntime().availableProcessors()));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Available memory</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // maxMemory is the ceiling the heap may grow to, not the amount reserved right now.
              // That amount is the next row.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Allocated memory</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // totalMemory is the heap the JVM currently holds from the system. It is at most the
              // maximum shown in the previous row.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Used memory</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Used memory is the reserved heap minus its free part. For example, 512 MB
              // allocated with 200 MB free shows 312 MB. The two Runtime calls are separate reads
              // taken one after the other.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Uptime</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              builderContext.appendNewLine();
              // This cell spans several lines, so its content is indented one level deeper and the
              // matching decreaseIndent comes before the closing td.
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                // Uptime in milliseconds becomes a Joda Period built from a duration, which fills
                // only the precise time fields. For example, 90061000 ms prints as "25 hours, 1
                // minute and 1 second" with the default word format, never as days.
                builderContext.append(HtmlStringUtil.html(PeriodFormat.getDefault().print(new Period(MaintenanceUtil.getUptime()))));
                builderContext.appendNewLine();
                {
                  builderContext.appendIndent();
                  // No space follows "at". The line break written by appendNewLine separates it
                  // from the date, because the browser collapses that break to a space.
                  builderContext.append(" (started at");
                  builderContext.appendNewLine();
                  {
                    builderContext.appendIndent();
                    // The start time is converted to the server's default time zone and printed in
                    // Joda's full date-time style for the default locale.
                    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(MaintenanceUtil.getStartTime(), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null)));
                    builderContext.appendNewLine();
                    {
                      builderContext.appendIndent();
                      // Closes the parenthesis opened before the start time. Each fragment is
                      // written on its own indented line.
                      builderContext.append(")");
                      builderContext.appendNewLine();
                    }
                  }
                }
              }
              builderContext.decreaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // This cell combines three session figures separated by br tags: users with their
            // all-time peak and its date, then sessions, then windows.
            builderContext.append("<td>Online users</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("Users: ");
                builderContext.appendNewLine();
                {
                  builderContext.appendIndent();
                  // Current user count from SessionManager. The peak and its date follow in
                  // parentheses.
                  builderContext.append(HtmlStringUtil.html(SessionManager.getUsersCount()));
                  builderContext.appendNewLine();
                  {
                    builderContext.appendIndent();
                    builderContext.append(" (max is ");
                    builderContext.appendNewLine();
                    {
                      builderContext.appendIndent();
                      builderContext.append(HtmlStringUtil.html(SessionManager.getMaxUsersCountEver()));
                      builderContext.appendNewLine();
                      {
                        builderContext.appendIndent();
                        builderContext.append(", ");
                        builderContext.appendNewLine();
                        {
                          builderContext.appendIndent();
                          // The peak date is converted to the default zone and printed with the
                          // "optimalPrecise" entry of the shared DATE_FORMATS table.
                          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(SessionManager.getMaxUsersCountEverDate(), DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null)));
                          builderContext.appendNewLine();
                          {
                            builderContext.appendIndent();
                            builderContext.append(")");
                            builderContext.appendNewLine();
                            {
                              builderContext.appendIndent();
                              builderContext.append("<br/>");
                              builderContext.appendNewLine();
                              {
                                builderContext.appendIndent();
                                builderContext.append("Sessions: ");
                                builderContext.appendNewLine();
                                {
                                  builderContext.appendIndent();
                                  // Session count, read separately from the user count.
                                  builderContext.append(HtmlStringUtil.html(SessionManager.getSessionsCount()));
                                  builderContext.appendNewLine();
                                  {
                                    builderContext.appendIndent();
                                    builderContext.append("<br/>");
                                    builderContext.appendNewLine();
                                    {
                                      builderContext.appendIndent();
                                      builderContext.append("Windows: ");
                                      builderContext.appendNewLine();
                                      {
                                        builderContext.appendIndent();
                                        // Window count is the last figure. The cell closes right
                                        // after it.
                                        builderContext.append(HtmlStringUtil.html(SessionManager.getWindowsCount()));
                                        builderContext.appendNewLine();
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
              builderContext.decreaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // Shows two settings from the environment config of the "persistentEntityStoreConfig"
            // bean. The bean is looked up again for each setting.
            builderContext.append("<td>Berkley DB cache settings</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("Shared: ");
                builderContext.appendNewLine();
                {
                  builderContext.appendIndent();
                  // The bean is cast to BerkeleyDbStoreConfig, so a bean of any other type makes
                  // the cast throw ClassCastException and the render fails.
                  builderContext.append(HtmlStringUtil.html(((BerkeleyDbStoreConfig) ServiceLocator.getBean("persistentEntityStoreConfig")).getEnvironmentConfig().getSharedCache()));
                  builderContext.appendNewLine();
                  {
                    builderContext.appendIndent();
                    builderContext.append("<br/>");
                    builderContext.appendNewLine();
                    {
                      builderContext.appendIndent();
                      builderContext.append("Size: ");
                      builderContext.appendNewLine();
                      {
                        builderContext.appendIndent();
                        // In Berkeley DB JE the cache percent is a share of the JVM's maximum
                        // heap. With 1024 MB in the "Available memory" row and 60 here, the cache
                        // may take about 614 MB. The "%" sign is appended as a separate fragment
                        // below.
                        builderContext.append(HtmlStringUtil.html(((BerkeleyDbStoreConfig) ServiceLocator.getBean("persistentEntityStoreConfig")).getEnvironmentConfig().getCachePercent()));
                        builderContext.appendNewLine();
                        {
                          builderContext.appendIndent();
                          builderContext.append("%");
                          builderContext.appendNewLine();
                        }
                      }
                    }
                  }
                }
              }
              builderContext.decreaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Database background threads</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Thread count of the shared asynchronous processor that serves the entity store.
              builderContext.append(HtmlStringUtil.html(EntityStoreSharedAsyncProcessor.getInstance().getThreadCount()));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Pending asynchronous jobs</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Jobs queued in the same shared asynchronous processor and not yet finished.
              builderContext.append(HtmlStringUtil.html(EntityStoreSharedAsyncProcessor.getInstance().pendingJobs()));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // This row and the rest of the database rows fetch the "persistentEntityStore" bean
            // once per row. They view it as EntityStore, then cast it down to
            // BerkeleyDbEntityStore to reach its caches and counters.
            builderContext.append("<td>Number of cached results in the database queries cache</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Number of entries currently held in the store's entity-iterable cache.
              builderContext.append(HtmlStringUtil.html(((BerkeleyDbEntityStore) (EntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().count()));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Database queries cache hit rate</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // The hit rate of the same entity-iterable cache, shown through
              // formatFractionInPercents.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((BerkeleyDbEntityStore) (EntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().hitRate())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Database entities cache hit rate</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Hit rate of the entity cache. This is a separate cache from the query cache two
              // rows above.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((BerkeleyDbEntityStore) (EntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityCache().hitRate())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Number of cached results in query counts cache</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Entries held in the query counts cache, whose figures are read through SizeUtil's
              // static methods.
              builderContext.append(HtmlStringUtil.html(SizeUtil.count()));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Query counts cache hit rate</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Hit rate of that query counts cache, formatted the same way as the other hit
              // rates.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(SizeUtil.hitRate())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Blob strings cache hit rate</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Hit rate of the cache for blob content read as strings, taken from the store's
              // blob vault.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((BerkeleyDbEntityStore) (EntityStore) ServiceLocator.getBean("persistentEntityStore")).getBlobVault().getStringContentCacheHitRate())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Total transactions</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Transaction count of the entity store, shown as the raw number.
              builderContext.append(HtmlStringUtil.html(((BerkeleyDbEntityStore) (EntityStore) ServiceLocator.getBean("persistentEntityStore")).getTransactionCount()));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Transactions per second</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // The rate is passed through formatFraction, not the percent formatter, because it
              // is a per-second figure rather than a share.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFraction(((BerkeleyDbEntityStore) (EntityStore) ServiceLocator.getBean("persistentEntityStore")).getTransactionsPerSecond())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"odd\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Requests per second</td>");
            builderContext.appendNewLine();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              // Request rate from MainServlet's static counter, formatted like the transaction
              // rate above.
              builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFraction(MainServlet.getRequestsPerSecond())));
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        {
          builderContext.appendIndent();
          // Appends an empty string, so this step writes only indentation and a line break and
          // adds no markup.
          builderContext.append("");
          builderContext.appendNewLine();
        }
      }
      // Drops back to the table's level so that the closing table tag aligns with its opening tag.
      builderContext.decreaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
    }
    // Matches the increaseIndent made right after the div opened.
    builderContext.decreaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Left empty because the panel binds no inputs; it only displays values.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * With an action controller, the component starts from a new empty StringHashMap, because the
   * template declares no parameters to fill in. Without one, the base class supplies the map.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      // Takes back the child of this name that the builder context kept from the previous render,
      // so the component's state carries over between renders. A new child is made only when none
      // exists.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Telemetry_RootHtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      // Without a current parent, a root instance is created under the fixed name "Telemetry" and
      // the templateName argument is not used.
      templateComponent = new Telemetry_RootHtmlTemplateComponent();
    }
    // Applied in every branch, so the parameters from this call replace any held by a reused
    // instance.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
