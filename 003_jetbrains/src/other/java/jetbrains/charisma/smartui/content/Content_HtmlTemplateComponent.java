/*
 * Renders the issue-search content area as a wrapper div that always holds a top toolbar child,
 * followed by one of three outcomes. When there are results it adds an issue list child and a
 * bottom toolbar child. When the search text failed to parse it shows a parse-error panel, and
 * otherwise it shows a "No issues found" panel. renderTemplate and doBuildComponentTree make the
 * same choice through hasResults, so the component tree and the emitted HTML describe the same
 * children. The parent supplies the template parameters searchRequest, filterData, pagerInfo,
 * addFileAction and "f", while createdIssues is read from the template variables. Event handlers
 * route toolbar widget events and named method-call events to the action methods, and each action
 * method runs inside this component's executor unless the thread already holds that executor's
 * session.
 */
package jetbrains.charisma.smartui.content;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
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
 * Template component registered under the default template name "Content"; its children are named
 * "tb", "il" and "bb", and those names are the keys that the event handlers and action methods use
 * to find them again.
 */
public class Content_HtmlTemplateComponent extends TemplateComponent {


  /**
   * Creates a child of a parent component, with no action controller, using the given name and
   * parameters.
   */
  public Content_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  /**
   * Creates a named child without parameters; getTemplateComponent sets the parameters right after
   * calling this.
   */
  public Content_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  /**
   * Creates a top-level instance driven by an action controller, with no parent component.
   */
  public Content_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }

  /**
   * Supplies both the action controller and the parent, for callers that have both.
   */
  public Content_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  /**
   * Creates a standalone instance under the default name "Content" with the given parameters.
   */
  public Content_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Content", templateParameters);

  }

  /**
   * Creates a standalone "Content" instance with no parameters; getTemplateComponent fills them in
   * after construction.
   */
  public Content_HtmlTemplateComponent() {
    super(null, null, "Content");

  }

  /**
   * Registers two kinds of handler: handlers for widgets inside the "tb" and "bb" children, and
   * handlers for named "methodCall_" event paths that forward to this component's methods. Event
   * arguments are read by their "__param__" names.
   */
  protected void initEventHandlers() {
    // A click on the top toolbar's detail level link passes the chosen level entity as event
    // parameter 0, which becomes the searchRequest's "detailLevel" association.
    addEventHandler(new TemplateEventHandler((FakeTemplateComponent.getChild(this, "tb")).getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.setToOne((Entity) Content_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"), "detailLevel", HtmlComponentUtil.getParameter(0, Entity.class));
        // Commits the change in the transient session before refreshing, so the re-render reads
        // the new detail level rather than the old one.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Content_HtmlTemplateComponent.this.refreshAndFocus();
      }
    }));
    // A change in the bottom toolbar's issues-per-page widget only triggers a refresh;
    // refreshAndFocus calls update on pagerInfo before it re-renders.
    addEventHandler(new TemplateEventHandler((FakeTemplateComponent.getChild(this, "bb")).getWidget("issuesPerPage").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Content_HtmlTemplateComponent.this.refreshAndFocus();
      }
    }));
    // Method-call event paths are matched by name, so renaming one of the target methods also
    // requires renaming its "methodCall_" string here.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshAndFocus")) {
      public void handle() {
        Content_HtmlTemplateComponent.this.refreshAndFocus();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_focus")) {
      public void handle() {
        Content_HtmlTemplateComponent.this.focus();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleEditMode")) {
      public void handle() {
        // The issue to toggle arrives as an Entity event parameter; toggleEditMode itself ignores
        // a null issue.
        Content_HtmlTemplateComponent.this.toggleEditMode(ControllerOperations.<Entity>getEventParameter("__param__issue", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_hasResults")) {
      public void handle() {
        // The boolean returned by hasResults is discarded, so this event only evaluates the result
        // check inside the executor.
        Content_HtmlTemplateComponent.this.hasResults();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onSelectAll")) {
      public void handle() {
        // The Integer event parameter is unboxed into onSelectAll's int argument, so a missing
        // value fails with a NullPointerException before the method body runs.
        Content_HtmlTemplateComponent.this.onSelectAll(ControllerOperations.<Integer>getEventParameter("__param__issuesOnPageCount", Integer.class));
      }
    });
  }


  /**
   * The action methods below use this executor to decide whether to open their own transaction or
   * join the session already bound to the thread.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing needs to be prepared before rendering.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // issueListFocused mirrors the "f" parameter, which onEnter defaults to false when it is
    // absent. It is passed on to the issue list child as a template variable.
    getTemplateVariables().put("issueListFocused", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f")));
    // selectAll is reset to false whenever the variables are initialised; onSelectAll flips it
    // afterwards.
    getTemplateVariables().put("selectAll", false);
  }

  protected void onEnter() {
    // Gives "f" a default of false when the parent did not supply it, so the Boolean read in
    // initTemplateVariables does not see a missing value.
    if (getTemplateParameters().get("f") == null) {
      getTemplateParameters().put("f", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses an explicit "id" parameter when one is given, and otherwise the full labeled input name
    // of "issue-content". The result is recorded as the refresh element id and used for the div's
    // id attribute.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue-content"));
    setRefreshElementId(id);

    // When tryRenderHidden handles the component it returns true, and nothing further is emitted
    // for this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the component reference path of the wrapper element.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issue-content"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id is run through checkId and then HTML-escaped before being written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue-content"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    // This indent increase is paired with the decrease before the closing wrapper div at the end
    // of the method.
    builderContext.increaseIndent();

    // top toolbar
    {
      // Builds the parameters for the top toolbar. hasNewIssues is true when the createdIssues
      // list is non-empty; for example, one created issue gives true and none gives false.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      childTemplateParameters.put("addFileAction", ((_FunctionTypes._void_P2_E0<? super Long, ? super Long>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
      childTemplateParameters.put("hasNewIssues", !(QueryOperations.isEmpty(((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("createdIssues")))));

      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        // Reuses the child instance from the previous build when there is one, so only its
        // parameters are replaced and its state survives a re-render; otherwise a new child is
        // created under this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the toolbar is built standalone, and its parameters are set
        // after construction.
        childTemplateComponent = new TopToolbar_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      // The ref name "tb" must match the name initEventHandlers passes to getChild to find the
      // detail level link.
      childTemplateComponent.setRefName("tb");
      {
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          // Registers the child under its template name so later lookups by name, and the next
          // re-render, can find it.
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      // Renders the child into the same builder context, so its HTML appears inside this wrapper
      // div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // The cast assumes the current component is this class; hasResults here picks the same branch
    // as in doBuildComponentTree.
    if (((Content_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults()) {

      // issue list
      {
        // Builds the issue list parameters, passing the createdIssues list and the focus flag
        // through unchanged.
        Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
        childTemplateParameters_1.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters_1.put("pagerInfo", ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters_1.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters_1.put("createdIssues", ((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("createdIssues")));
        childTemplateParameters_1.put("issueListFocused", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueListFocused")));

        TemplateComponent childTemplateComponent_1 = null;
        TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent_2 != null) {
          // The child name "il" is also the key that toggleEditMode and onSelectAll use to find
          // the issue list.
          String childTemplateName_1 = "il";
          childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
          if (childTemplateComponent_1 == null) {
            childTemplateComponent_1 = new IssueList_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
          } else {
            childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          }
        } else {
          childTemplateComponent_1 = new IssueList_HtmlTemplateComponent();
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }

        childTemplateComponent_1.setRefName("il");
        {
          TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_3 != null) {
            currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
      }

      // bottom toolbar
      {
        // The bottom toolbar receives only the size of createdIssues, not the list itself; for
        // example, three created issues give createdIssuesCount 3.
        Map<String, Object> childTemplateParameters_2 = new StringHashMap<Object>();
        childTemplateParameters_2.put("pagerInfo", ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters_2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters_2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters_2.put("createdIssuesCount", QueryOperations.getSize(((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("createdIssues"))));

        TemplateComponent childTemplateComponent_2 = null;
        TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent_4 != null) {
          // The child name "bb" matches the name initEventHandlers uses to find the issuesPerPage
          // widget.
          String childTemplateName_2 = "bb";
          childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
          if (childTemplateComponent_2 == null) {
            childTemplateComponent_2 = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_2, childTemplateParameters_2);
          } else {
            childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
          }
        } else {
          childTemplateComponent_2 = new BottomToolbar_HtmlTemplateComponent();
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        }

        childTemplateComponent_2.setRefName("bb");
        {
          TemplateComponent currentTemplateComponent_5 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_5 != null) {
            currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext);
      }

    } else if ((((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null) && !(Sequence.fromIterable(((Iterable<ParseError>) ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getParseErrors())).isEmpty())) {
      // Reached when there are no results, filterData is non-null and its filter reports at least
      // one parse error.
      builderContext.appendIndent();
      builderContext.append("<div");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("parseError"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("parseError"))));
      builderContext.append("\"");

      // The extra "error" class separates this panel from the plain "nothing" panel used for empty
      // results.
      builderContext.append(" class=\"nothing error\"");

      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<h1>Oops! Something wrong with your search request.</h1>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      // Writes one list item per parse error, with each message produced for the filter's project
      // and HTML-escaped.
      for (ParseError parseError : ((Iterable<ParseError>) ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getParseErrors())) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.append(HtmlStringUtil.html(parseError.getMessage(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject())));
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();

      // The link to other projects is written only when the filter is scoped to a project.
      if (!(EntityOperations.equals(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), null))) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("Try to search in <a");

        builderContext.append(" href=\"");
        // Links to the "Issues" template, carrying the same raw input query as the "q" parameter
        // so the search can be repeated without the project scope. The value is converted with the
        // typeConvertManager bean and HTML-escaped for use in an attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">other projects</a>.");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();

      }

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    } else {
      // Reached when there are no results and no parse errors are reported; the result is the
      // plain empty-result panel.
      builderContext.appendIndent();
      builderContext.append("<div");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("parseError"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("parseError"))));
      builderContext.append("\"");

      builderContext.append(" class=\"nothing\"");

      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<h1>No issues found</h1>");
      builderContext.appendNewLine();

      // As in the error panel, the project line and the link to other projects appear only when
      // the filter has a project.
      if (!(EntityOperations.equals(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), null))) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("in project <b>");
        // Shows the project's name, falling back to "<undefined>" when the name is unset; the text
        // is HTML-escaped.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), "name", String.class, "<undefined>")));
        builderContext.append("</b>. Try to search in <a");

        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">other projects</a>.");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();

      }

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }

    // Undoes the indent increase made after the opening wrapper div, then closes the wrapper.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Rebuilds the child component tree without emitting any HTML; it must make the same children
   * and the same hasResults branch choice as renderTemplate. Unlike renderTemplate, it sets no ref
   * names, and in the standalone case it builds children through their parameter constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();

    childTemplateParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
    childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
    childTemplateParameters.put("addFileAction", ((_FunctionTypes._void_P2_E0<? super Long, ? super Long>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
    // Parameters are computed the same way as in renderTemplate, so a reused child gets the same
    // values on both passes.
    childTemplateParameters.put("hasNewIssues", !(QueryOperations.isEmpty(((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("createdIssues")))));

    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent != null) {
      String childTemplateName = "tb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

      // An existing child only has its parameters replaced, which keeps it as the same instance
      // across rebuilds.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }

      {
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
    } else {
      // With no current component the toolbar is standalone, and it is not registered anywhere.
      childTemplateComponent = new TopToolbar_HtmlTemplateComponent(childTemplateParameters);
    }

    // Recurses into the toolbar's own subtree.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // The issue list and the bottom toolbar are attached to the tree only when there are results;
    // the parse-error and empty panels have no child components.
    if (((Content_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults()) {

      Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();

      childTemplateParameters_1.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      childTemplateParameters_1.put("pagerInfo", ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
      childTemplateParameters_1.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      childTemplateParameters_1.put("createdIssues", ((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("createdIssues")));
      childTemplateParameters_1.put("issueListFocused", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueListFocused")));

      TemplateComponent childTemplateComponent_1 = null;
      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();

      if (currentTemplateComponent_2 != null) {
        String childTemplateName_1 = "il";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);

        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 = new IssueList_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
        }

        {
          TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_3 != null) {
            currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
          }
        }
      } else {
        childTemplateComponent_1 = new IssueList_HtmlTemplateComponent(childTemplateParameters_1);
      }

      // Recurses into the issue list subtree, where the "sai" and per-issue children used by the
      // action methods are registered.
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);

      Map<String, Object> childTemplateParameters_2 = new StringHashMap<Object>();

      childTemplateParameters_2.put("pagerInfo", ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
      childTemplateParameters_2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      childTemplateParameters_2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      childTemplateParameters_2.put("createdIssuesCount", QueryOperations.getSize(((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("createdIssues"))));

      TemplateComponent childTemplateComponent_2 = null;
      TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();

      if (currentTemplateComponent_4 != null) {
        String childTemplateName_2 = "bb";
        childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);

        if (childTemplateComponent_2 != null) {
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        } else {
          childTemplateComponent_2 = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_2, childTemplateParameters_2);
        }

        {
          TemplateComponent currentTemplateComponent_5 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_5 != null) {
            currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
          }
        }
      } else {
        childTemplateComponent_2 = new BottomToolbar_HtmlTemplateComponent(childTemplateParameters_2);
      }

      // Recurses into the bottom toolbar subtree, where the issuesPerPage widget lives.
      TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext);

    }

  }

  /**
   * This component binds no values back from the request.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }


  /**
   * Updates the pager and sends a refresh of this component, then moves keyboard focus to the
   * issue list in the browser.
   */
  public void refreshAndFocus() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // reuse the thread's session if it already belongs to this executor
    boolean useExec = (tran == null || tran != exec.getSession());
    // Opens a transaction through the executor only when one is not being reused; the matching
    // epilog in the finally block runs under the same condition.
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }

      ((PagerInfo) getTemplateParameters().get("pagerInfo")).update();
      // The pager is updated first so the refreshed HTML reflects the new page data, and the
      // refresh is then queued as a command response.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

      // focus runs inside the thread session set up above, so it reuses that session instead of
      // opening another.
      focus();
    } catch (Throwable ex) {
        // In its own transaction, the failure goes to the executor's handleException and surfaces
        // as a DoNothingException. When the session is shared, runtime exceptions are rethrown
        // unchanged and checked ones are wrapped, leaving the handling to the outer transaction.
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        }
        else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    finally {
        if (useExec) {
          // Closes only the session that prolog opened in this call.
          exec.epilog(tran);
        }
      }
  }

  /**
   * Queues a JavaScript eval response that focuses the client-side issues list.
   */
  private void focus() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null || tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }

      // The script text is assembled with a ContentBuilder and sent as one eval response attached
      // to this component.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {


          builderContext.appendIndent();
          builderContext.appendIndent();

          // The focus call is wrapped in window.setTimeout with a 22 millisecond delay, so it runs
          // later rather than during the eval itself.
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();

          builderContext.increaseIndent();

          builderContext.appendIndent();

          // The issuesList lookup may yield nothing, and the following "il &&" check skips the
          // focus call in that case.
          builderContext.append("var il = charisma.smartui.App.APP.issuesList;");
          builderContext.appendNewLine();

          builderContext.appendIndent();

          builderContext.append("il && il.focus();");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();

          builderContext.appendIndent();
          builderContext.append("}, 22);");
          builderContext.appendNewLine();


          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
        // Uses the same exception and transaction handling as refreshAndFocus.
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        }
        else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    finally {
        if (useExec) {
          exec.epilog(tran);
        }
      }
  }

  /**
   * Forwards the edit-mode toggle to the issue's own child component inside the issue list.
   */
  public void toggleEditMode(Entity issue) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null || tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }


      // Looks up the issue list "il", then finds the issue child keyed by the issue's "i"
      // parameter string. The toggle happens only when the issue is non-null and that child
      // exists, so an issue not shown on the current page is ignored.
      if (!(EntityOperations.equals(issue, null)) && ((Issue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il")).get(ParameterUtil.getParameterString("i", issue))) != null) {
        ((Issue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il")).get(ParameterUtil.getParameterString("i", issue))).toggleEditMode();
      }
    } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        }
        else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    finally {
        if (useExec) {
          exec.epilog(tran);
        }
      }
  }

  /**
   * Returns true when filterData reports results or createdIssues is non-empty. For example, a
   * filter with no matches and one created issue still gives true, so the list and toolbars are
   * rendered.
   */
  public boolean hasResults() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null || tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }


      // The argument true is passed to the filter's own hasResults; newly created issues count as
      // results even when the filter has none.
      return ((FilterData) getTemplateParameters().get("filterData")).hasResults(true) || !(QueryOperations.isEmpty(((List<Entity>) getTemplateVariables().get("createdIssues"))));
    } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        }
        else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    finally {
        if (useExec) {
          exec.epilog(tran);
        }
      }
  }

  /**
   * Toggles the select-all state and shows or hides the select-all child of the issue list
   * accordingly.
   */
  public void onSelectAll(int issuesOnPageCount) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null || tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }



      // selectAll starts as false in initTemplateVariables, so the first call sets it to true and
      // a second sets it back to false. The "sai" child of "il" receives the new state along with
      // the count of issues on the page, for example (true, 25).
      getTemplateVariables().put("selectAll", !((Boolean) getTemplateVariables().get("selectAll")));
      ((SelectAllIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il")).get("sai")).setVisible(((Boolean) getTemplateVariables().get("selectAll")), issuesOnPageCount);
    } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        }
        else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      }
    finally {
        if (useExec) {
          exec.epilog(tran);
        }
      }
  }

  /**
   * Returns the child component for templateName, reusing the previous instance found in the
   * builder context or creating a new one. The given parameters are set on the result in every
   * case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Content_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, the instance is created standalone under the default name
      // "Content", and the templateName argument is not used.
      templateComponent = new Content_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
