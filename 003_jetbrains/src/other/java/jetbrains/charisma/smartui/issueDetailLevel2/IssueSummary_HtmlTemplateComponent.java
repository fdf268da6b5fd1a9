/*
 * Renders the issue summary as an h2 heading that links to the issue's own page. An optional
 * "filterData" parameter changes all three values the link uses. When it is present, the summary
 * text comes from IssueFieldsDecorator and the link carries the filter's project short name and
 * input query. When it is absent, the text is the plain summary cut to 200 characters and
 * HTML-escaped, and both extra link parameters are null. Each value method runs inside the
 * component's transaction executor, either joining the thread's current session or opening and
 * closing its own.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueSummary_HtmlTemplateComponent extends TemplateComponent {
  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSummary", templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent() {
    super(null, null, "IssueSummary");
  }

  @Override
  protected void initEventHandlers() {
    // Each value method is also exposed as an event under its own event path; the handlers call it
    // and discard the result.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssueSummary")) {
      public void handle() {
        getIssueSummary();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getProjectKey")) {
      public void handle() {
        getProjectKey();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getQuery")) {
      public void handle() {
        getQuery();
      }
    });
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh id is built from "issueSummary" and the issue, and checkId below is called with
    // the same pair, so the h2 id matches the refresh target.
    String id = ParameterUtil.getParameterString("issueSummary", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<h2 id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueSummary", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\" class=\"issue-summary\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // issueId comes from IssueImpl.getId on the issue. projectKey and query come from the helper
    // methods and are null when there is no "filterData".
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue"))).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", ((IssueSummary_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProjectKey(), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", ((IssueSummary_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getQuery(), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    // The text is appended without escaping here. In the plain branch getIssueSummary has already
    // escaped it; the decorator's output is appended exactly as it is returned.
    builderContext.append(((IssueSummary_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueSummary());
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * A new transaction is opened only when the thread has no session or its session is not this
   * executor's. Only an opened transaction is started, and epilog runs in finally. On failure, an
   * opened transaction passes the error to handleException and throws DoNothingException. A joined
   * one rethrows runtime exceptions as they are and wraps checked ones in RuntimeException.
   */
  public String getIssueSummary() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;
    // Join the thread's session if it belongs to this executor, otherwise open a new one.
    if (((tran = exec.getThreadSession()) == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The cut happens before escaping, so an entity is never split. For example, a 250-character
      // summary keeps characters 0 to 199 and is then escaped. A shorter summary is kept whole,
      // and StringUtils.substring returns null for a null summary.
      int sumLength = 200;
      return ((FilterData) getTemplateParameters().get("filterData")) != null ? IssueFieldsDecorator.getSummary((Entity) getTemplateParameters().get("issue"), ((FilterData) getTemplateParameters().get("filterData"))) : HtmlStringUtil.html(StringUtils.substring((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("issue"), "summary", String.class, null), 0, sumLength));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Though private, this is called from renderTemplate through a cast on the current component,
   * and from its event handler.
   */
  private String getProjectKey() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;
    // Join the thread's session if it belongs to this executor, otherwise open a new one.
    if (((tran = exec.getThreadSession()) == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The key is the "shortName" of the filter's project; without "filterData" the method
      // returns null and uses no session data.
      return ((FilterData) getTemplateParameters().get("filterData")) != null ? (String) PrimitiveAssociationSemantics.get(((FilterData) getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null) : null;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  private String getQuery() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;
    // Join the thread's session if it belongs to this executor, otherwise open a new one.
    if (((tran = exec.getThreadSession()) == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Returns the text the user entered for the filter, which the link passes on as "query".
      return ((FilterData) getTemplateParameters().get("filterData")) != null ? ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery() : null;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * The same reuse rule as for the tags component applies: an old child with this name keeps its
   * state, its parameters are always replaced, and a root component ignores templateName in favour
   * of "IssueSummary".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueSummary_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueSummary_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
