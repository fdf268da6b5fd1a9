/*
 * Renders a list of issues as HTML: a "select all" child component followed by one Issue child
 * component per issue, inside a wrapper div, plus a JavaScript call that wires the list up in the
 * browser. Before rendering, the issue sequence is built and kept in the "issues" template
 * variable, which renderTemplate and doBuildComponentTree both iterate to create or reuse children
 * under the same names. Browser events are routed by initEventHandlers to the public methods,
 * which then find an issue's child component again by the name derived from that issue. Each
 * public method runs inside the component's transaction executor, joining the thread's current
 * session when it matches and otherwise opening and closing its own. The template variable
 * "expanedOrEditIssue" is the state shared between refresh calls, recording the last issue
 * reported as refreshed.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Component for one issue list; the constructors only forward to the base class, and either the
 * parent component or the action controller may be null depending on how it is created.
 */
public class IssueList_HtmlTemplateComponent extends TemplateComponent {

  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or name, the template name falls back to "IssueList", which is also what the
   * no-argument constructor uses.
   */
  public IssueList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueList", templateParameters);
  }

  public IssueList_HtmlTemplateComponent() {
    super(null, null, "IssueList");
  }

  /**
   * Registers one handler per browser event; each reads its arguments from the request under the
   * "__param__" names and calls the public method of the same name, so these names must match the
   * ones written into the emitted JavaScript.
   */
  protected void initEventHandlers() {

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleIssueEditMode")) {
      public void handle() {
        // "__param__i" matches the argument name the generated toggleEditMode callback sends, so
        // the issue id posted from the browser arrives here as an Entity.
        toggleIssueEditMode(ControllerOperations.<Entity>getEventParameter("__param__i", Entity.class));
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_issueRefreshed")) {
      public void handle() {
        issueRefreshed(ControllerOperations.<Entity>getEventParameter("__param__issue", Entity.class));
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssueContentStyleClass")) {
      public void handle() {
        getIssueContentStyleClass();
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setVisible")) {
      public void handle() {
        setVisible(ControllerOperations.<Boolean>getEventParameter("__param__visible", Boolean.class).booleanValue());
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshAllIssues")) {
      public void handle() {
        refreshAllIssues();
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshIssues")) {
      public void handle() {
        refreshIssues(ControllerOperations.<Iterable>getEventParameter("__param__issuesToRefresh", Iterable.class));
      }
    });
  }

  /**
   * The executor created here is the one every public method reads from the executor field to
   * decide whether to join or open a transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor ();
  }

  /**
   * Combines the created issues with the filter's page, asked for from the pager's current first
   * row with the pager's page size; the result is stored as "issues" and must exist before
   * rendering or tree building, which both read it.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    getTemplateVariables().put("issues", QueryOperations.<Entity>union(((Iterable<Entity>)getTemplateParameters().get("createdIssues")), ((FilterData)getTemplateParameters().get("filterData")).<Entity>getPage(((PagerInfo)getTemplateParameters().get("pagerInfo")).<Integer>getCurrentFirstRow(), ((PagerInfo)getTemplateParameters().get("pagerInfo")).getPageSize())));
  }

  /**
   * Defaults the focus flag to false so the Boolean read while writing the JavaScript has a value;
   * a missing flag would otherwise fail when unboxed.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("issueListFocused") == null) {
      getTemplateParameters().put("issueListFocused", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper's id doubles as the refresh element; if tryRenderHidden handles the component,
    // nothing below is written.
    String id = ParameterUtil.getParameterString("issuesContent");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issuesContent")));
    builderContext.append("\" class=\"issues-wrapper ");
    // Appended without escaping; the values come from getIssueContentStyleClass, which only
    // returns fixed literals, and an empty result leaves "issues-wrapper " with a trailing space.
    builderContext.append(((IssueList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueContentStyleClass());
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The select-all child receives the search request, filter data and pager info passed straight
    // through from this component's parameters.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("pagerInfo", (PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
    TemplateComponent childTemplateComponent;
    {{
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sai";
        // A child left from a previous render under the name "sai" is reused with fresh parameters
        // so its state survives; only when none exists is a new one created.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        // With no current component there is no parent to attach to, so a standalone child is
        // created and given the parameters afterwards.
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }}
    childTemplateComponent.setRefName("sai");
    {{
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Registering under the template name is what lets later lookups by name find this child.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }}

    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };

    // Renders the select-all child into the same context before any issue is written.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // One Issue child per entry of "issues"; unlike the select-all child, it gets the issue itself
    // but no pager info.
    for (Entity issue : ((Iterable<Entity>)((IssueList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("issues"))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
      childTemplateParameters1.put("issue", issue);
      childTemplateParameters1.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters1.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent childTemplateComponent1;
      {{
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The child's name is derived from the issue, so the same issue maps to the same child
          // on every render; toggleIssueEditMode, issueRefreshed and refreshIssues rebuild this
          // name to find it.
          String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{issue});
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new Issue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
          }
          else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        }
        else {
          childTemplateComponent1 = new Issue_HtmlTemplateComponent();
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      }}
      childTemplateComponent1.setRefName("i");
      // Records the issue as the call parameter of this child, alongside the "i" reference name.
      childTemplateComponent1.setCallParam(issue);
      {{
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
      }}

      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      // Flushes after each issue so the output is written issue by issue rather than only at the
      // end.
      builderContext.flush();
    }

    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the separate JavaScript content block; it passes the CSS class names
    // the client uses, the focus flag, and a toggleEditMode callback that posts the issue id to
    // the toggle event of this component.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.updateIssueList({content: \"issuesContent\", selectedItemClass: \"selected\", outlineItemClass: \"create\", checkedItemClass: \"checked\", focusedItemClass: \"focused\", focusOnLoad: ");
    builderContext.append(Boolean.toString(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueListFocused"))));
    builderContext.append(", toggleEditMode: function (issueId) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The event path is escaped as a JavaScript string literal because it is placed inside double
    // quotes in the generated script.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleIssueEditMode")));
    builderContext.append("\", {__param__i: issueId});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Matches the increaseIndent done after the opening div, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing output, using the same names
   * ("sai" and the per-issue name) so children created here are the ones renderTemplate later
   * reuses.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("pagerInfo", (PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
    TemplateComponent childTemplateComponent;
    {{
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sai";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here the child is registered inside the branch, so registration only happens when there
        // is a current component.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // Without a parent, the child is created with its parameters directly via the map
        // constructor.
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(childTemplateParameters);
      }
    }}
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    for (Entity issue : ((Iterable<Entity>)((IssueList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("issues"))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
      childTemplateParameters1.put("issue", issue);
      childTemplateParameters1.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters1.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent childTemplateComponent1;
      {{
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{issue});
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
          else {
            childTemplateComponent1 = new Issue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        else {
          // Same fallback for issue children: a standalone component with the issue's parameters
          // and no parent registration.
          childTemplateComponent1 = new Issue_HtmlTemplateComponent(childTemplateParameters1);
        }
      }}
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }

  }

  /**
   * Nothing is bound for this template.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Passes the toggle request from the browser to the child component of the given issue.
   */
  public void toggleIssueEditMode(final Entity i) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction;
    boolean useExec;

    // If the thread already holds the executor's own session, the method runs inside it; otherwise
    // prolog opens one, start begins the work and epilog in finally closes it, so only the caller
    // that opened the transaction closes it.
    transaction = exec.getThreadSession();
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    }
    else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The child is looked up by the same name used when rendering; an issue not on this list
      // yields null and nothing is toggled.
      Issue_HtmlTemplateComponent tpl = ((Issue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{i})));
      if (tpl != null) {
        tpl.toggleEditMode();
      }

    }
    catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Records the given issue as the expanded or edited one, closing the previously recorded issue
   * first when needed.
   */
  public void issueRefreshed(final Entity issue) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction;
    boolean useExec;

    transaction = exec.getThreadSession();
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    }
    else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // it is possible only one expanded or open to edit issue in IssueList.
      // but sometimes we can try to expand or open to edit even more then one issue.
      // in this case we should to collapse or close issue that was expanded or editable earlier

      if ((!(EntityOperations.equals(((Entity)getTemplateVariables().get("expanedOrEditIssue")), (null))) && !(EntityOperations.equals(((Entity)getTemplateVariables().get("expanedOrEditIssue")), (issue)))) && TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{((Entity)getTemplateVariables().get("expanedOrEditIssue"))})) != null) {
        // The previous issue is closed only if its description is expanded, it is in edit mode, or
        // its comments are expanded; the checks short-circuit, so the first true flag decides.
        if ((((Boolean)((Issue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{((Entity)getTemplateVariables().get("expanedOrEditIssue"))}))).getTemplateParameters().get("descriptionExpanded")) || ((Boolean)((Issue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{((Entity)getTemplateVariables().get("expanedOrEditIssue"))}))).getTemplateParameters().get("edit")) || ((Boolean)((Issue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{((Entity)getTemplateVariables().get("expanedOrEditIssue"))}))).getTemplateParameters().get("commentsExpanded")))) {
          ((Issue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{((Entity)getTemplateVariables().get("expanedOrEditIssue"))}))).closeIssue();
        }

      }
      // Stored even when nothing was closed, so the next call compares against this issue.
      getTemplateVariables().put("expanedOrEditIssue", issue);
    }
    catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Maps the search request's detail level to a CSS class: SUMMARY gives "oneLine", PROPERTIES
   * "twoLine", DESCRIPTION "threeLine", and any other level an empty string.
   */
  public String getIssueContentStyleClass() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction;
    boolean useExec;

    transaction = exec.getThreadSession();
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    }
    else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String styleClass = "";
      // The detail level is fetched again in each branch rather than once; all comparisons use
      // EntityOperations.equals against the DetailLevelImpl constants.
      if (EntityOperations.equals(((SearchRequestImpl)DnqUtils.<SearchRequestImpl>getPersistentClassInstance(((Entity)getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity)getTemplateParameters().get("searchRequest"))), (DetailLevelImpl.SUMMARY))) {
        styleClass = "oneLine";
      }
      else if (EntityOperations.equals(((SearchRequestImpl)DnqUtils.<SearchRequestImpl>getPersistentClassInstance(((Entity)getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity)getTemplateParameters().get("searchRequest"))), (DetailLevelImpl.PROPERTIES))) {
        styleClass = "twoLine";
      }
      else if (EntityOperations.equals(((SearchRequestImpl)DnqUtils.<SearchRequestImpl>getPersistentClassInstance(((Entity)getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity)getTemplateParameters().get("searchRequest"))), (DetailLevelImpl.DESCRIPTION))) {
        styleClass = "threeLine";
      }
      return styleClass;
    }
    catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Sends a script to the browser that shows or hides the element with id "issuesContent" instead
   * of re-rendering the list.
   */
  public void setVisible(final boolean visible) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction;
    boolean useExec;

    transaction = exec.getThreadSession();
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    }
    else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // ContentBuilder.toString turns the closure's output into a string, which is wrapped as an
      // eval response and queued as this component's command response.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(\"#\" + \"issuesContent\").setVisible(");
          builderContext.append(Boolean.toString(visible));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
    catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Refreshes every issue child currently registered on this component, whether or not it is in
   * the latest "issues" sequence.
   */
  public void refreshAllIssues() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction;
    boolean useExec;

    transaction = exec.getThreadSession();
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    }
    else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      for(String k: this.getChildrenTemplateComponents().keySet()) {
        // Only children whose names start with "i_" are treated as issue components; the
        // select-all child "sai" and any other children are skipped.
        if(!k.startsWith("i_")) {
          continue;
        }
        Issue_HtmlTemplateComponent issueTemplate = (Issue_HtmlTemplateComponent)TemplateComponent.getChildTemplateComponent(this, k);
        if(issueTemplate != null) {
          // Both flags are passed as false, the same arguments refreshIssues uses.
          issueTemplate.refreshIssue(false, false);
        }
      }
    }
    catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Refreshes only the given issues, each found by the name derived from it; issues without a
   * child on this list are skipped.
   */
  public void refreshIssues(final Iterable<Entity> issuesToRefresh) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction;
    boolean useExec;

    transaction = exec.getThreadSession();
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    }
    else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Sequence.fromIterable(issuesToRefresh).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // The outer instance is named explicitly because this code runs inside the anonymous
          // visitor.
          Issue_HtmlTemplateComponent issueTemplate = (Issue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", new Object[]{it}));
          if(issueTemplate != null) {
            issueTemplate.refreshIssue(false, false);
          }
        }
      });
    }
    catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Factory used by a parent while rendering: it reuses the parent's previous child of this name
   * if there is one, otherwise creates a new component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueList_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    }
    else {
      templateComponent = new IssueList_HtmlTemplateComponent();
    }
    // Parameters are set in every case, so a reused component always gets the caller's current
    // parameters in place of its old ones.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
