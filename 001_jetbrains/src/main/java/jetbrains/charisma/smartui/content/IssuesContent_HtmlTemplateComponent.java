/*
 * Renders the issues area of a page as an HTML template component and handles the client events
 * fired from it. Each render emits a DidYouMean child, then takes one of three branches. When the
 * filter has results or issues were just created, it emits the top toolbar "tb", the issue list
 * "il", some JavaScript and the bottom toolbar "bb". Otherwise it emits a box listing search parse
 * errors, or a "no issues found" box. doBuildComponentTree mirrors the child creation in
 * renderTemplate, so the component tree matches what was rendered. The createdIssues list is reset
 * in onEnter and grown by newIssueCreated. It is read both by hasResults, which picks the branch,
 * and by the children that receive it. Event handlers change the search request, pager or
 * selection state and then queue refresh responses.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.workspace.DidYouMean_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssuesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Copied from the "f" template parameter before each render and passed to the "il" child as
   * "issueListFocused".
   */
  private boolean issueListFocused;
  /**
   * Issues created in this view. It is replaced by a fresh empty list in onEnter and holds at most
   * the latest one after newIssueCreated. A non-empty list alone makes hasResults true.
   */
  private List<Entity> createdIssues;
  /**
   * Select-all toggle state. It is reset to false before every render, so the first onSelectAll
   * call after a refresh always turns it on.
   */
  private boolean selectAll;
  /**
   * Child-component form: there is no action controller, and the parent and template name come
   * from the caller.
   */
  public IssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController)null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController)null, parentTemplateComponent, templateName);
  }
  /**
   * Root form with an action controller and no parent component.
   */
  public IssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent)null, templateName, templateParameters);
  }
  public IssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The map-only and no-argument forms fix the template name to "IssuesContent" and have neither a
   * controller nor a parent.
   */
  public IssuesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController)null, (TemplateComponent)null, "IssuesContent", templateParameters);
  }
  public IssuesContent_HtmlTemplateComponent() {
    super((TemplateActionController)null, (TemplateComponent)null, "IssuesContent");
  }
  /**
   * Registers the pre-render hook and one handler per client event. The widget-bound handlers
   * react to events from widgets inside the "tb" and "bb" children. The method-call handlers are
   * keyed by event path and read their arguments from event parameters prefixed "__param__".
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The "f" parameter is unboxed into a primitive, so it must be present as a Boolean
        // whenever a render starts.
        IssuesContent_HtmlTemplateComponent.this.issueListFocused = ((Boolean)getTemplateParameters().get("f"));
        IssuesContent_HtmlTemplateComponent.this.selectAll = false;
        // clearUserObjects is called only when a filterData parameter was supplied. Other code
        // reads filterData without this check.
        if (((FilterData)getTemplateParameters().get("filterData")) != null) {
          ((FilterData)getTemplateParameters().get("filterData")).clearUserObjects();
        }
      }
    };
    // Handles a click on the "showHierarchy" widget of the "vm" child inside "tb". The click flips
    // hierarchy mode for the search request. Example: with oldValue false, the mode becomes true
    // and detailLevel is forced to SUMMARY. With oldValue true, the mode becomes false and
    // detailLevel is left unchanged.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tb"), "vm").getWidget("showHierarchy").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        boolean oldValue = dto.isHierarchyMode(((Entity)getTemplateParameters().get("searchRequest")));
        dto.setHierarchyMode(((Entity)getTemplateParameters().get("searchRequest")), !(oldValue));
        // The detail level is set only when hierarchy mode is being switched on, never when it is
        // switched off.
        if (oldValue == false) {
          DirectedAssociationSemantics.setToOne(((Entity)getTemplateParameters().get("searchRequest")), "detailLevel", DetailLevelImpl.SUMMARY.get());
        }
        // The association change and the hierarchy flag are flushed to the current transient
        // session before the pager is recomputed and the component refreshed.
        DnqUtils.getCurrentTransientSession().flush();
        updatePager();
        refreshAndFocus();
      }
    }));
    // When the issues-per-page selector in "bb" changes, the pager is recomputed first. The "il"
    // child's init then runs against the updated pager before the whole component is refreshed and
    // the issue is refocused.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bb").getWidget("issuesPerPage").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        updatePager();
        ((IssueList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssuesContent_HtmlTemplateComponent.this).get("il")).init();
        refreshAndFocus();
      }
    }));
    // Server side of the "search in global context" links rendered as "findGlobal".
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_searchInEverything")) {
      public void handle() {
        searchInEverything();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleEditMode")) {
      public void handle() {
        // The issue arrives as an event parameter converted to an Entity. The work is passed to
        // toggleEditMode, which does nothing when there is no "il" child.
        toggleEditMode(((Entity)ControllerOperations.getEventParameter("__param__issue", Entity.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_changeDetailLevel")) {
      public void handle() {
        // The Boolean event parameter is unboxed for changeDetailLevel, so the client must always
        // send __param__shouldForceRefresh.
        changeDetailLevel(((Entity)ControllerOperations.getEventParameter("__param__level", Entity.class)), ((Boolean)ControllerOperations.getEventParameter("__param__shouldForceRefresh", Boolean.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onSelectAll")) {
      public void handle() {
        // __param__issuesOnPageCount is supplied by the JavaScript that renderTemplate emits for
        // the select-all checkbox. It is the length of the client-side issues list.
        onSelectAll(((Integer)ControllerOperations.getEventParameter("__param__issuesOnPageCount", Integer.class)));
      }
    });
  }
  /**
   * Fluent setter that replaces the createdIssues reference and returns this for chaining. onEnter
   * later assigns a new empty list to the same field.
   */
  public IssuesContent_HtmlTemplateComponent append$CreatedIssues(List<Entity> createdIssues) {
    IssuesContent_HtmlTemplateComponent.this.createdIssues = createdIssues;
    return this;
  }
  /**
   * Runs on entry. It guarantees "allowRegularUiUpdate" holds a Boolean, which renderTemplate
   * needs because it unboxes the value through Boolean.toString. It also starts createdIssues
   * empty.
   */
  protected void onEnter() {
    // An existing value, true or false, is kept. Only a missing key gets the default false.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    {
      // The fresh list is wrapped by ListSequence, so later add and clear calls in newIssueCreated
      // change this same list.
      List<Entity> result = new ArrayList<Entity>();
      this.createdIssues = ListSequence.fromList(result);
    }
  }
  /**
   * Writes the outer div, the DidYouMean child and one of three branches into builderContext. Each
   * child is registered under its name on the current component, so the event handlers can look it
   * up later by "il", "tb" or "bb".
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter when given, otherwise from the component's
    // labelled name for "issuesContent". Refreshes replace the element with this id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Child-creation pattern repeated for every child. An old child with the same name is reused
      // with new parameters, otherwise a new one is built with this component as parent. The child
      // then gets a ref name, is registered on the current component and is rendered in place.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "DidYouMean";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new DidYouMean_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created detached, with null controller, parent
        // and name, and is not registered anywhere.
        childTemplateComponent = new DidYouMean_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("DidYouMean");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // hasResults selects the branch. Example: a filter with zero matches but one issue created
    // here still renders the toolbars and the list.
    if ((((IssuesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).hasResults()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("searchRequest", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        // hasNewIssues is true exactly when createdIssues has at least one element.
        childTemplateParameters.put("hasNewIssues", !((QueryOperations.isEmpty(IssuesContent_HtmlTemplateComponent.this.createdIssues))));
        childTemplateParameters.put("attachActions", ((AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "tb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new TopToolbar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tb");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("searchRequest", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        // The "il" child receives the createdIssues field itself, together with the focus flag and
        // the update flag set up in onEnter.
        childTemplateParameters.put("createdIssues", IssuesContent_HtmlTemplateComponent.this.createdIssues);
        childTemplateParameters.put("issueListFocused", IssuesContent_HtmlTemplateComponent.this.issueListFocused);
        childTemplateParameters.put("attachActions", ((AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "il";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("il");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // The script below goes into the "__JAVASCRIPT_CONTENT__" block, not inline into the markup.
      // Every dynamic value inserted into it passes through JsStringUtil.stringLiteral.
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      // The lookup relies on the "tb" child having been built and registered just above, so this
      // script must stay after the toolbar block.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tb"), "selectAllCheckbox"))));
      builderContext.append("\", [])).on(\"clickSelectAll\", function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onSelectAll")));
      // Sends the current client-side issue count as the parameter that the onSelectAll handler
      // reads.
      builderContext.append("\", {__param__issuesOnPageCount: issues.issuesList.getIssues().length});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Schedules a call to the sidebar toggler update after a 5 ms timeout, with the function
      // bound to the issues object through jQuery.proxy.
      builderContext.append("window.setTimeout(jQuery.proxy(issues.updateSidebarTogglerPositionAndHeight, issues), 5);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.TextCopier.init(\"");
      // Initializes the copier with the URI of a classpath resource, false, and the
      // allowRegularUiUpdate flag. The flag is unboxed here, which is why onEnter ensures it is
      // never absent.
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("/clipboard/copier.swf", false)));
      builderContext.append("\", false, ");
      builderContext.append(Boolean.toString(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))));
      builderContext.append(");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("issues.issuesList.setToolbar(new charisma.smartui.Toolbar(cr.findGlobal(\"");
      // Attaches the "topToolbar" widget of "tb" to the client-side issues list as its toolbar.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tb"), "topToolbar"))));
      builderContext.append("\", [])));");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("searchRequest", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        // The bottom toolbar gets only the count of created issues, not the list. With the list
        // emptied in onEnter, the count is 0.
        childTemplateParameters.put("createdIssuesCount", (QueryOperations.getSize(IssuesContent_HtmlTemplateComponent.this.createdIssues)));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("bb");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    } else if (((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && !(Sequence.fromIterable(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getParseErrors()).isEmpty())) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("parseError"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("parseError"))));
      builderContext.append("\"");
      // Uses the same "parseError" ref and id as the "no issues found" box. Only one of the two
      // branches renders, so the id occurs once.
      builderContext.append(" class=\"nothing error\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"nothing__title\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuesContent.Oops_Something_wrong_with_your_search_request", builderContext, new Object[]{
      });
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // One list item per parse error. Each message is resolved against the filter's context and
      // HTML-escaped.
      for (ParseError parseError : ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getParseErrors()) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.append(HtmlStringUtil.html(parseError.getMessage(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getContext())));
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      // The "search in global context" suggestion appears only when the filter is scoped to a
      // folder.
      if (!(EntityOperations.equals(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"nothing__message\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuesContent.Try_to_search_in_{global context}", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("findGlobal"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("findGlobal"))));
                builderContext.append("\"");
                // The href does nothing by itself. The anchor carries the cn and id attributes
                // that identify the "findGlobal" element.
                builderContext.append(" href=\"javascript:void(0)\">");
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuesContent.global_context_2", builderContext, new Object[]{
                });
                builderContext.append("</a>");
              }
            }
        });
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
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
      builderContext.append("<span class=\"nothing__icon\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"nothing__title\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuesContent.No_issues_found", builderContext, new Object[]{
      });
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // As in the error branch, the folder-specific hint is written only when the filter has a
      // folder.
      if (!(EntityOperations.equals(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"nothing__message\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuesContent.in_context_{name}_Try_to_search_in_{global context}", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                // The folder name is HTML-escaped. When the folder has no name,
                // IssueFolderImpl.getNullName() supplies the fallback.
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), "name", String.class, IssueFolderImpl.getNullName())));
                builderContext.append("</span>");
              }
            }, 
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("findGlobal"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("findGlobal"))));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuesContent.global_context_1", builderContext, new Object[]{
                });
                builderContext.append("</a>");
              }
            }
        });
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
    // Closes the outer div opened at the top. Every branch above balances its own indent changes
    // first.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the child component tree without writing markup. It uses the same hasResults condition
   * and the same child names and parameters as renderTemplate, so the registered children match
   * the rendered ones. Unlike renderTemplate, it sets no ref names, uses the map-only constructors
   * for detached children and calls buildComponentTree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "DidYouMean";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The branches are the mirror of renderTemplate's: reuse an old child when one exists,
        // otherwise create one.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new DidYouMean_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new DidYouMean_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // When this condition is false, no "tb", "il" or "bb" child is created. That is why several
    // methods check for a missing "il".
    if ((((IssuesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).hasResults()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("searchRequest", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("hasNewIssues", !((QueryOperations.isEmpty(IssuesContent_HtmlTemplateComponent.this.createdIssues))));
        childTemplateParameters.put("attachActions", ((AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "tb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new TopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new TopToolbar_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("searchRequest", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("createdIssues", IssuesContent_HtmlTemplateComponent.this.createdIssues);
        childTemplateParameters.put("issueListFocused", IssuesContent_HtmlTemplateComponent.this.issueListFocused);
        childTemplateParameters.put("attachActions", ((AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "il";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueList_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
        childTemplateParameters.put("searchRequest", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters.put("createdIssuesCount", (QueryOperations.getSize(IssuesContent_HtmlTemplateComponent.this.createdIssues)));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new BottomToolbar_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
  /**
   * Queues a refresh of the whole component, then a script that refocuses the issue, in that
   * order.
   */
  public void refreshAndFocus() {
    Widget.addCommandResponseSafe(IssuesContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssuesContent_HtmlTemplateComponent.this));
    focus();
  }
  /**
   * Records a newly created issue and refreshes as little as possible. Example: with the list
   * empty, B is added and the "il" child is refreshed with lazy refresh allowed. With [A] already
   * present, the list becomes [B], the pager is updated and lazy refresh is marked impossible.
   */
  public void newIssueCreated(final Entity newIssue) {
    // clear is computed before the list changes and is reused below to decide the pager update and
    // the lazy-refresh flag.
    final boolean clear = !(QueryOperations.isEmpty(IssuesContent_HtmlTemplateComponent.this.createdIssues));
    if (clear) {
      ListSequence.fromList(IssuesContent_HtmlTemplateComponent.this.createdIssues).clear();
    }
    ListSequence.fromList(IssuesContent_HtmlTemplateComponent.this.createdIssues).addElement(newIssue);
    // Without an "il" child, the last render took a no-results branch. The whole component is
    // refreshed so that hasResults, now true, switches to the list branch.
    if (((IssueList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssuesContent_HtmlTemplateComponent.this).get("il")) == null) {
      Widget.addCommandResponseSafe(IssuesContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssuesContent_HtmlTemplateComponent.this));
    } else {
      IssueList_HtmlTemplateComponent il = ((IssueList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssuesContent_HtmlTemplateComponent.this).get("il"));
      // The pager is recomputed only when an earlier created issue was replaced.
      if (clear) {
        ((PagerInfo)getTemplateParameters().get("pagerInfo")).update();
      }
      IssueList_HtmlTemplateComponent.set$LazyRefreshImpossible(il, clear);
      Widget.addCommandResponseSafe(il, HtmlTemplate.refresh(il));
    }
  }
  /**
   * Recomputes the pager held in the "pagerInfo" template parameter. Callers invoke it before
   * refreshing.
   */
  private void updatePager() {
    ((PagerInfo)getTemplateParameters().get("pagerInfo")).update();
  }
  /**
   * Queues a JavaScript eval response that calls issues.focusIssue after a 22 ms timeout.
   */
  private void focus() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("window.setTimeout(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("issues.focusIssue();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, 22);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
  /**
   * Sets the current user's profile filterFolder to null and redirects to the URL that
   * SpecialFolders builds for no folder. The URL keeps the current filter's input query.
   */
  private void searchInEverything() {
    Entity emptyFolder = null;
    DirectedAssociationSemantics.setToOne(AssociationSemantics.<Entity>getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder", emptyFolder);
    Widget.addCommandResponseSafe(IssuesContent_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(IssuesContent_HtmlTemplateComponent.this, SpecialFolders.getUrl(emptyFolder, ((FilterData)getTemplateParameters().get("filterData")).getFilter().getInputQuery())));
  }
  public void toggleEditMode(Entity issue) {
    // Looks up the "il" child and passes it, possibly null, to the static helper below.
    IssuesContent_HtmlTemplateComponent.checkAndToggleIssueEditMode(((IssueList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("il")), issue);
  }
  /**
   * Sets the chosen detail level and turns hierarchy mode off. The hierarchy click handler forces
   * SUMMARY when turning the mode on. The changes are flushed before the pager and list are
   * touched.
   */
  private void changeDetailLevel(Entity level, boolean shouldForceRefresh) {
    DirectedAssociationSemantics.setToOne(((Entity)getTemplateParameters().get("searchRequest")), "detailLevel", level);
    IssueRequestDataHolder.get().setHierarchyMode(((Entity)getTemplateParameters().get("searchRequest")), false);
    DnqUtils.getCurrentTransientSession().flush();
    // When shouldForceRefresh is false, only the updatePager call below recomputes the pager. The
    // list child is told that lazy refresh is allowed.
    if (shouldForceRefresh) {
      ((PagerInfo)getTemplateParameters().get("pagerInfo")).update();
    }
    // The "il" child is read from the registered children and may be absent when the last render
    // had no results.
    IssueList_HtmlTemplateComponent.set$LazyRefreshImpossible(((IssueList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("il")), shouldForceRefresh);
    updatePager();
    refreshAndFocus();
  }
  /**
   * A null filterData parameter is not handled here. The results branch is chosen if the filter
   * reports results or createdIssues is non-empty.
   */
  public boolean hasResults() {
    return ((FilterData)getTemplateParameters().get("filterData")).hasResults() || !(QueryOperations.isEmpty(createdIssues));
  }
  /**
   * Each call flips selectAll. Example: after a render it is false; the first call shows the "sai"
   * child of "il" with the given count, and the second call hides it.
   */
  public void onSelectAll(int issuesOnPageCount) {
    selectAll = !selectAll;
    // The visibility change is skipped when there is no "il" child.
    if (((IssueList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("il")) != null) {
      ((SelectAllIssues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("il"))).get("sai")).setVisible(selectAll, issuesOnPageCount);
    }
  }
  /**
   * Static accessor for createdIssues that returns null for a null instance instead of throwing.
   */
  public static List<Entity> get$CreatedIssues(IssuesContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.createdIssues;
    }
    return null;
  }
  /**
   * Static setter that assigns and returns the value, or returns null without assigning when the
   * instance is null.
   */
  public static List<Entity> set$CreatedIssues(IssuesContent_HtmlTemplateComponent instance, List<Entity> value) {
    if (instance != null) {
      instance.createdIssues = value;
      return value;
    }
    return null;
  }
  // Toggles edit mode only when the issue list child is present.
  private static void checkAndToggleIssueEditMode(IssueList_HtmlTemplateComponent listComponent, Entity issue) {
    // Covers the case where an edit-mode event arrives after a render that created no "il" child.
    if (null != listComponent) {
      listComponent.toggleIssueEditMode(issue);
    }
  }
}
