/*
 * Renders an issue's id as HTML inside a span whose iid attribute holds the issue's converted
 * string, shown as a search-aware link, a plain link or plain text. Rendering reads "issue",
 * "searchRequest", "asLink" and "filterData" from the current component's template parameters, and
 * onEnter gives asLink a default before rendering unboxes it. The two private getters derive the
 * project short name and the input query from filterData. They open a transaction only when the
 * thread is not already in the executor's session, and they are also reachable as event handlers.
 * A static factory reuses or creates the component under the current parent.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueId_HtmlTemplateComponent extends TemplateComponent {


  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueId", templateParameters);
  }

  public IssueId_HtmlTemplateComponent() {
    super(null, null, "IssueId");
  }


  /**
   * Each handler binds an event path built from a methodCall name to the matching private getter.
   * The returned string is discarded, so a handled event only runs the getter's transaction and
   * lookups.
   */
  protected void initEventHandlers() {
    // handler for '[[  @methodCall("getProjectKey")]]'
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getProjectKey")) {

      public void handle() {
        getProjectKey();
      }

    });

    // handler for '[[  @methodCall("getQuery")]]'
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getQuery")) {

      public void handle() {
        getQuery();
      }

    });

  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * renderTemplate unboxes asLink through a Boolean cast, so an absent or null value would throw
   * NullPointerException there. These checks store false in that case and leave existing true or
   * false values unchanged.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("asLink") == null) {
      getTemplateParameters().put("asLink", false);
    }
    if ((Boolean) getTemplateParameters().get("asLink") == null) {
      getTemplateParameters().put("asLink", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the issue entity under the "issId" key and registered as the
    // refresh element id before tryRenderHidden runs. When tryRenderHidden returns true, nothing
    // more is written for this pass.
    final String id = ParameterUtil.getParameterString("issId", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issId", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\" class=\"issueId\" iid=\"");
    // iid holds the issue converted to a string by the typeConvertManager bean. This is separate
    // from the display id written in the inner element.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A non-null searchRequest gives an anchor with class issueIdAnchor whose URL also carries
    // projectKey and query. Otherwise, asLink true gives an anchor that links with issueId only,
    // and asLink false gives a span. For example, with no searchRequest and asLink false, the
    // output is a span whose text is the escaped issue id.
    if (!EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), null)) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // cn and id come from the current component's "iica" reference name. All three branches
      // write them the same way, so the inner element can be addressed identically whichever form
      // is shown.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("iica"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issueIdAnchor\"");
      builderContext.append(" href=\"");
      // The current component is cast to IssueId_HtmlTemplateComponent to call the private
      // getters, so this relies on rendering running with this class as the current component.
      // Either getter returns null when filterData is absent, and that null becomes the parameter
      // value.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", ((IssueId_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProjectKey(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", ((IssueId_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // This unboxing relies on onEnter having already replaced a missing or null asLink with
      // false.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLink")) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("iica"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("iica"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();

  }


  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * When the thread has no session, or one other than the executor's, the getter opens its own
   * through prolog and start and closes it through epilog in finally; otherwise it runs inside the
   * current session. A failure under its own session goes to handleException and then surfaces as
   * DoNothingException. A failure inside an outer session is rethrown, with checked exceptions
   * wrapped in RuntimeException.
   */
  private String getProjectKey() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Returns the shortName of the filter's project, with null as the fallback passed for an
      // unset name. It also returns null when no filterData parameter is present.
      return ((FilterData) this.getTemplateParameters().get("filterData")) != null ? (String) PrimitiveAssociationSemantics.get(((FilterData) this.getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null) : null;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same session choice and exception routing as getProjectKey.
   */
  private String getQuery() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Returns the filter's input query, or null without filterData. When filterData is present,
      // it expects getFilter() to return a filter.
      return ((FilterData) this.getTemplateParameters().get("filterData")) != null ? ((FilterData) this.getTemplateParameters().get("filterData")).getFilter().getInputQuery() : null;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  /**
   * A child found by templateName under the current component is reused, otherwise a new one is
   * created. A root always takes the name "IssueId", whatever templateName is. The given map
   * replaces the parameters in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueId_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
