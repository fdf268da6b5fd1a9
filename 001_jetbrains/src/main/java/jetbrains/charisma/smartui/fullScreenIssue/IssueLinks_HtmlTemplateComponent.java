/*
 * Renders the links tab of an issue, listing a page of its linked issues with a toolbar above and
 * a pager below, or a localized "no links" message when there are none. The before-render handler
 * reads the total link count from the "permittedLinks" view and builds pager state from it;
 * renderTemplate writes the HTML and doBuildComponentTree rebuilds the same child components
 * without writing output. Each linked issue gets its own reusable IssueItem child keyed by that
 * issue, so item state carries over between refreshes. The pager click, toolbar clicks and item
 * callbacks change shared fields or the search request and then ask for a refresh, which renders
 * the tab again from the new state.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinks_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The linked issue most recently reported through the issueRefreshed callback, or null before
   * any report; it is used to close that item's expanded description when another item reports.
   */
  private Entity expanedOrEditIssue;
  /**
   * Page size for the list and for the pager; onEnter sets it to 10.
   */
  private int perPage;
  /**
   * Pager state rebuilt on every render from the current offset, total and page size, then passed
   * to the pager child.
   */
  private PagerInfo pagerInfo;
  /**
   * Number of permitted links, refreshed before each render; zero or less selects the "no links"
   * branch in both renderTemplate and doBuildComponentTree.
   */
  private int total;
  private Iterable<Entity> linksToShow;
  /**
   * Number of links skipped before the shown slice; pagerClick overwrites it, and getPage turns
   * null into 0.
   */
  private Integer p;
  private boolean first;

  public IssueLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinks", templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent() {
    super(null, null, "IssueLinks");
  }

  /**
   * Registers the before-render step and the click handlers for two widgets inside the toolbar
   * child "tb"; each click handler changes the shared search request and then refreshes this whole
   * component.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        // Recomputed before each render so the count and pager match the current permitted links
        // rather than the count from the last render.
        IssueLinks_HtmlTemplateComponent.this.first = true;
        IssueLinks_HtmlTemplateComponent.this.total = ((IssuesView) IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("permittedLinks")).getPermittedIssuesSize();
        // Uses perPage, so perPage must already be set when this runs (onEnter sets it); the final
        // argument 5 is passed to PagerInfo unchanged.
        IssueLinks_HtmlTemplateComponent.this.pagerInfo = new PagerInfo(IssueLinks_HtmlTemplateComponent.this.getPage(), IssueLinks_HtmlTemplateComponent.this.total, IssueLinks_HtmlTemplateComponent.this.perPage, 5);
      }
    };
    // Clicking a detail-level link stores the entity sent as the first event parameter as the
    // search request's detail level, then refreshes so the items render at that level.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tb"), "vm").getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.setToOne((Entity) IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"), "detailLevel", (Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        Widget.addCommandResponseSafe(IssueLinks_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinks_HtmlTemplateComponent.this));
      }
    }));
    // Toggles hierarchy mode for the current search request, which the request data holder stores
    // per request.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tb"), "vm").getWidget("showHierarchy").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        boolean oldValue = dto.isHierarchyMode((Entity) IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"));
        dto.setHierarchyMode((Entity) IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"), !oldValue);
        // Only when hierarchy mode is being switched on, the detail level is forced to SUMMARY;
        // switching it off leaves the detail level as it was.
        if (!oldValue) {
          DirectedAssociationSemantics.setToOne((Entity) IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"), "detailLevel", DetailLevelImpl.SUMMARY.get());
        }
        Widget.addCommandResponseSafe(IssueLinks_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinks_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Runs on entry: falls back to the current user's search request when none was passed in, and
   * resets paging to the first slice of 10.
   */
  protected void onEnter() {
    if (EntityOperations.equals((Entity) getTemplateParameters().get("searchRequest"), null)) {
      this.getTemplateParameters().put("searchRequest", SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
    }
    this.perPage = 10;
    this.p = 0;
  }

  /**
   * Writes the outer links div whose id becomes the refresh target, so a refresh replaces exactly
   * this block; tryRenderHidden may stop rendering right after the id is registered.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("issueLinks");
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueLinks")));
    builderContext.append("\" class=\"links-tab\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The total <= 0 branch writes only the localized message plus a script call on the plain
    // "issueLinks" element; no toolbar, items or pager child is built, which doBuildComponentTree
    // mirrors with its own total > 0 guard.
    if (total <= 0) {
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinks.Issue_has_no_links", builderContext);
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("fsi.updateLinkedIssueList(document.getElementById(\"issueLinks\"));");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    } else {
      // The toolbar child "tb" receives only the search request and issue; an existing child of
      // the same name is reused with new parameters so its state survives a refresh, otherwise a
      // new one is created.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("tb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Content wrapper div: its cn attribute and labeled id make it addressable as the
      // "issuesContent" widget, which the script at the end of this branch looks up by widget id.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issues-wrapper ");
      // The style class comes from the search request, so a change of detail level or hierarchy
      // mode through the toolbar shows up on the wrapper after refresh.
      builderContext.append(IssueTabsUtil.getIssueContentStyleClass((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      // Loops over the current slice only; getLinksToShow builds a fresh list on each call, so
      // renderTemplate and doBuildComponentTree each query the view again.
      for (Entity iss : ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinksToShow()) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"label\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The label shows the id of this tab's own issue (the "issue" parameter), not of the
        // linked issue, followed by the link roles from that issue to the linked one.
        builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("&nbsp;<span>");
        builderContext.append(HtmlStringUtil.html(((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinkTypes(iss)));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // Each item gets the linked issue, the shared search request, filter data and attach
        // actions, edit set to false, and the issueRefreshed callback so this component can track
        // which item was last expanded or edited.
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", iss);
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("issueRefreshed", ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("edit", false);
        childTemplateParameters1.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));

        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          // The child name is derived from the linked issue itself, so each issue keeps its own
          // item component across refreshes and paging; issueRefreshed looks items up by the same
          // key.
          String childTemplateName = ParameterUtil.getParameterString("i", iss);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("i");
        // The linked issue is also set as the child's call parameter, alongside the name derived
        // from it.
        childTemplateComponent1.setCallParam(iss);
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      // The pager is shown only when there are more links than fit on one page: with perPage 10, a
      // total of 10 gives no pager and a total of 11 gives one.
      if (((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).total > ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).perPage) {
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // Passes the pagerInfo built before render and a click callback that stores the chosen
        // page value in p and refreshes.
        childTemplateParameters1.put("pagerInfo", pagerInfo);
        childTemplateParameters1.put("pagerClick", ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).pagerClick());

        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "ilp";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("ilp");
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // After the wrapper closes, a script block hands the client the wrapper widget, found by its
      // global id, together with the role name of the subtask link prototype.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("fsi.updateLinkedIssueList(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issuesContent"))));
      builderContext.append("\", []), \"");
      // The role name comes from the subtask link type provided by the "issueLinkTypeAux" bean,
      // with false as the first argument to getRoleName, and is escaped as a JavaScript string
      // literal.
      builderContext.append(JsStringUtil.stringLiteral((((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((((IssueLinkTypeAux) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()), "IssueLinkPrototype")).getRoleName(false, ((IssueLinkTypeAux) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()))));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as the else branch of renderTemplate, with the same names,
   * parameters and conditions but no HTML, so both paths end up with matching children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (total > 0) {
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = "tb";
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, the child is registered with the parent here before its own tree
        // is built, and the parentless fallback uses the parameters-only constructor.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      // The same slice as in rendering: skip getPage() links and take perPage of them.
      for (Entity iss : ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinksToShow()) {
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", iss);
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("issueRefreshed", ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("edit", false);
        childTemplateParameters1.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));

        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName1 = ParameterUtil.getParameterString("i", iss);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
      // Same pager condition as in renderTemplate, so the pager child exists exactly when it is
      // rendered.
      if (((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).total > ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).perPage) {
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters1.put("pagerInfo", pagerInfo);
        childTemplateParameters1.put("pagerClick", ((IssueLinks_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).pagerClick());

        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        String childTemplateName1 = "ilp";
        if (currentTemplateComponent1 != null) {
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }

  }

  /**
   * Returns a callback for item children: when an issue reports itself and a different issue was
   * reported before, the earlier item is closed if it is still a child and its
   * "descriptionExpanded" parameter is true; the reporting issue is then remembered.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // All four checks are needed before closing: a previous issue must exist, differ from the
        // new one, still have an item child under its derived name, and have its description
        // expanded; otherwise nothing is closed.
        if (!(EntityOperations.equals(IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue, null)) && !(EntityOperations.equals(IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue, issue)) && TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue)) != null && (Boolean) TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue)).getTemplateParameters().get("descriptionExpanded")) {
          ((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue))).closeIssue();
        }
        // Stored even when nothing was closed, so the next report compares against this issue.
        IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue = issue;
      }
    };
  }

  /**
   * Takes one page of the permitted links' source sequence and copies it into a list; the page
   * start is the offset in p, not a page number.
   */
  private Iterable<Entity> getLinksToShow() {
    // Skips getPage() items and takes (p + perPage) - getPage() items, which equals perPage
    // whether p is set or null; for example, with p = 20 it skips 20 and takes 20 + 10 - 20 = 10,
    // the 21st to 30th links.
    return Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(((IssuesView) getTemplateParameters().get("permittedLinks")).getSourceSequence(), getPage()), (p != null ? p + perPage : perPage) - getPage())).toListSequence();
  }


  /**
   * Callback handed to the pager child: stores the value it receives as the new offset and
   * refreshes, so the next before-render step and getLinksToShow use the new slice.
   */
  private _FunctionTypes._void_P1_E0<? super Integer> pagerClick() {
    return new _FunctionTypes._void_P1_E0<Integer>() {
      public void invoke(Integer page) {
        IssueLinks_HtmlTemplateComponent.this.p = page;
        Widget.addCommandResponseSafe(IssueLinks_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinks_HtmlTemplateComponent.this));
      }
    };
  }

  /**
   * Lists every role linking this tab's issue to the given issue, joined with the localized
   * message stored under "IssueLinks_TemplateController." as the separator.
   */
  private String getLinkTypes(Entity thatIssue) {
    return IterableUtils.join(Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkRolesFromIssueToIssue((Entity) getTemplateParameters().get("issue"), thatIssue)), ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("IssueLinks_TemplateController.", new Object[0]));
  }

  /**
   * Current offset into the link list, with 0 when p is null; it feeds PagerInfo and the skip
   * count in getLinksToShow.
   */
  public int getPage() {
    return p == null ? 0 : p;
  }
}
