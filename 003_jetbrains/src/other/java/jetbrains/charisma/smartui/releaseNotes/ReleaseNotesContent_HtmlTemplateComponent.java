/*
 * Renders the HTML body of a release-notes listing: the issues a query matches in a project,
 * either grouped under headings or as one flat list. onEnter parses the query and seeds the
 * template variables result, owner, context and filter. It also sets up a shared item budget: max,
 * taken from the application's maxExportItems, and count, the number of items written so far.
 * renderTemplate pulls its data from getGroups, getFoundIssues or getSortedIssues and calls inc
 * after each list item. getFoundIssues folds count into max, so it has to be called once per
 * group, after the previous group's items are written.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.TypeCategoryFilter;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * All per-render state lives in the template-variables map, not in fields, and every method here
 * reads or writes it by key, so the key names must match across onEnter, renderTemplate and the
 * data methods.
 */
public class ReleaseNotesContent_HtmlTemplateComponent extends TemplateComponent {

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone constructors, which have no parent or controller, fix the template name to
   * ReleaseNotesContent; the other overloads take the name from the caller.
   */
  public ReleaseNotesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotesContent", templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent() {
    super(null, null, "ReleaseNotesContent");
  }

  /**
   * Binds each event path to one public method so a client event can invoke it by name; the
   * getFoundIssues handler reads its FilterParam from the event parameter __param__param.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getGroups")) {
      public void handle() {
        ReleaseNotesContent_HtmlTemplateComponent.this.getGroups();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getFoundIssues")) {
      public void handle() {
        ReleaseNotesContent_HtmlTemplateComponent.this.getFoundIssues(ControllerOperations.getEventParameter("__param__param", FilterParam.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getSortedIssues")) {
      public void handle() {
        ReleaseNotesContent_HtmlTemplateComponent.this.getSortedIssues();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_inc")) {
      public void handle() {
        ReleaseNotesContent_HtmlTemplateComponent.this.inc();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // The executor stored here is what getGroups, getFoundIssues, getSortedIssues and inc consult
    // to decide whether to open their own transaction scope.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Runs before rendering; the filter is built with Integer.MAX_VALUE as its limit, so the
    // visible cap comes only from the separate max variable set below.
    Entity user = CurrentUserResidence.getResident();
    Entity p = (Entity) getTemplateParameters().get("project");
    FilterData filterData = new FilterData(p, (String) getTemplateParameters().get("query"), user, Integer.MAX_VALUE);
    Context c = new Context();
    c.setProject(p);
    ParseResult parseResult = filterData.getFilter();
    getTemplateVariables().put("result", parseResult);
    getTemplateVariables().put("owner", user);
    getTemplateVariables().put("context", c);
    getTemplateVariables().put("filter", filterData);
    // count is raised by inc and reset to zero by getFoundIssues, and renderTemplate compares max
    // - count with maxExportItems to detect an empty result.
    getTemplateVariables().put("count", 0);
    // max starts equal to maxExportItems, say 100; only getFoundIssues lowers it, so in the sorted
    // branch it stays 100 for the whole render.
    getTemplateVariables().put("max", (Integer) PrimitiveAssociationSemantics.get(ApplicationMetaDataImpl.getInstance(), "maxExportItems", Integer.class, null));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from this component's labeled input name and registered as the
    // refresh target before tryRenderHidden, which can end rendering early with nothing else
    // written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("releaseNotesContent"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id goes through checkId with the same labeled name and is HTML-escaped, like every
    // dynamic value written by this method.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Without an explicit sort in the query, issues are grouped under one h2 per FilterParam from
    // getGroups; with one, they go into a single list in the order getSortedIssues returns.
    if (!((ParseResult) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("result")).hasExplicitSort()) {
      for (FilterParam param : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroups()) {

        builderContext.appendIndent();
        builderContext.append("<h2>");
        builderContext.append(HtmlStringUtil.html(param.getDisplayName()));
        builderContext.append("</h2>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<ul>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // getFoundIssues is called only after the previous group's loop has finished, so the count
        // it folds into max is exactly that group's item count; the heading is already written,
        // whatever this call returns.
        for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFoundIssues(param)) {

          builderContext.appendIndent();
          builderContext.append("<li class=\"rn-list-item\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The link targets the Issue template, passing the issue's id as issueId converted by
          // the typeConvertManager bean; the whole URI is escaped for use inside the attribute.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
          builderContext.append("</a><span> &mdash; ");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();

          ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inc();
          // The item has just been counted by inc; flushing after each item sends the HTML out
          // incrementally instead of holding the whole list.
          builderContext.flush();

        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();

      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // getSortedIssues never changes max, so this flat list is capped at maxExportItems on its
      // own.
      for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortedIssues()) {

        builderContext.appendIndent();
        builderContext.append("<li class=\"rn-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
        builderContext.append("</a><span> &mdash; ");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();

        ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).inc();
        builderContext.flush();

      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // maxExportItems is read again here rather than from a stored copy. With 100, groups of 30 and
    // then 0 issues leave max 70 and count 0, so 70 and no message. With nothing written, max
    // stays 100 and count 0, which equals 100 and prints the message. In the sorted branch the
    // message appears exactly when count is 0.
    if (((Integer) ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("max")) - ((Integer) ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("count")) == (Integer) PrimitiveAssociationSemantics.get(ApplicationMetaDataImpl.getInstance(), "maxExportItems", Integer.class, null)) {

      builderContext.appendIndent();
      builderContext.append("<div class=\"nothing\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>No issues found</h1>");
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

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Re-runs the search for the stored parse result and builds, for the project and owner, the
   * FilterParams found in those issues with no limit on their number; each one is later passed to
   * getFoundIssues.
   */
  public Iterable<FilterParam> getGroups() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    // If the thread already holds the executor's session the call joins it and skips prolog, start
    // and epilog. Otherwise prolog opens a scope and its session is kept for epilog in finally. In
    // an own scope, exceptions go to handleException and end as DoNothingException; in a joined
    // one, runtime exceptions pass through and checked ones are wrapped. The same pattern repeats
    // in every data method below.
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      return TypeCategoryFilter.createFilterParams(IssueSearchRequest.getInstance().getIssues((ParseResult) getTemplateVariables().get("result"), (Context) getTemplateVariables().get("context"), (Entity) getTemplateVariables().get("owner"), true, false, false), (Entity) getTemplateParameters().get("project"), (Entity) getTemplateVariables().get("owner"), (ParseResult) getTemplateVariables().get("result"), Integer.MAX_VALUE, false).getFoundParams();
    } catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns the parse result's issues that also belong to param, sorted by key and capped at what
   * is left of the shared budget; as a side effect it updates max and count, so each call uses up
   * the items rendered since the previous call.
   */
  public Iterable<Entity> getFoundIssues(FilterParam param) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      Iterable<Entity> issues = IssueService.getIssuesSortedByKey(QueryOperations.intersect(((ParseResult) getTemplateVariables().get("result")).getIssues((Context) getTemplateVariables().get("context"), (Entity) getTemplateVariables().get("owner")), param.getIntersectedIssues()), true);

      // the issues shown for the previous group use up part of the remaining limit
      getTemplateVariables().put("max", (Integer) getTemplateVariables().get("max") - (Integer) getTemplateVariables().get("count"));
      // Example: with maxExportItems 100 and a first group showing 30 items, the second call sets
      // max to 70 and count to 0, so at most 70 more items follow.
      getTemplateVariables().put("count", 0);

      // take receives the freshly reduced max, so this group gets only the remaining share of
      // maxExportItems.
      return QueryOperations.take(issues, (Integer) getTemplateVariables().get("max"));
    }

    catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Runs the search with different flags from getGroups, filters the hits in memory by the group
   * permissions of the current resident user (not the owner variable), and caps them at max
   * without touching max or count.
   */
  public Iterable<Entity> getSortedIssues() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      Iterable<Entity> issues = IssueSearchRequest.getInstance().getIssues((ParseResult) getTemplateVariables().get("result"), (Context) getTemplateVariables().get("context"), (Entity) getTemplateVariables().get("owner"), true, true, false);

      return QueryOperations.take(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyGroupPermissionsInMemory(issues, CurrentUserResidence.getResident()), (Integer) getTemplateVariables().get("max"));
    }

    catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Adds one to count and returns the new total; renderTemplate ignores the return value and calls
   * this once per written item.
   */
  public int inc() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }

      getTemplateVariables().put("count", (Integer) getTemplateVariables().get("count") + 1);
      return (Integer) getTemplateVariables().get("count");

    }

    catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Reuses the child component the builder context already holds under templateName, else creates
   * one under the current component, or a parentless one when no component is current; in each
   * case the given parameters replace the component's own.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ReleaseNotesContent_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ReleaseNotesContent_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
