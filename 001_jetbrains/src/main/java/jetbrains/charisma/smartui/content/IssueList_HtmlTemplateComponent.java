/*
 * Renders one page of issues as HTML and client-side JavaScript, and keeps a server-side tree of
 * child components so that later browser events can update single issue items without redrawing
 * the whole list. init computes the page from the pager's DTO. In flat mode it stores a list with
 * session-created issues removed; in hierarchy mode it builds a tree of issue nodes.
 * renderTemplate and doBuildComponentTree walk the same data and create or reuse identically named
 * children ("sai", "i"+issue, "ih"+root issue). getIssueItemTemplate depends on those names to
 * find one item for the attach, edit-toggle and refresh callbacks. Shared mutable state includes
 * the page data, a position counter reset before each render, the last refreshed issue and a flag
 * that allows one queued full refresh at a time.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerformanceLog;
import jetbrains.charisma.main.ProcessingTookToLongException;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.debug.search.Timings;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the issue list. Its fields hold the computed page and per-render
 * bookkeeping. Its event handlers turn browser calls into calls on the methods below.
 */
@SuppressWarnings("unchecked")
public class IssueList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared class logger; every debug message below is built only after an isDebugEnabled check.
   */
  protected static Log log = LogFactory.getLog(IssueList_HtmlTemplateComponent.class);
  /**
   * Flat-mode page of issues with the created issues excluded. It is null until the first init,
   * and before-render reuses it unless lazyRefreshImpossible is set.
   */
  private List<Entity> issues;
  /**
   * Root node built by init in hierarchy mode. Each of its children becomes one IssueItemHierarchy
   * child keyed by that child's issue.
   */
  private IssueHierarchyNode hierarchy;
  /**
   * Issue most recently passed to an issueRefreshed callback. Once it is set, a refresh of a
   * different issue closes this issue's item if that item is expanded.
   */
  private Entity lastRefreshedIssue;
  /**
   * Running absolute position on the page. Before-render sets it to the pager offset, and each
   * markIssue call advances it by one.
   */
  private int currentIssueNum;
  /**
   * True once refreshHierarchy has queued a full refresh, so later callbacks do not queue another.
   * onEnter and before-render clear it.
   */
  private boolean refreshScheduled;
  /**
   * When true, before-render recomputes the flat list even if one already exists. reload(true) and
   * the static setter set it, and onEnter clears it.
   */
  private boolean lazyRefreshImpossible;

  /**
   * Child-component constructor with no action controller; the template name and parameters go
   * unchanged to TemplateComponent.
   */
  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-component constructor bound to an action controller and with no parent template.
   */
  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor that uses the template name "IssueList"; doBuildComponentTree does not
   * use it, because its children use their own single-argument constructors.
   */
  public IssueList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueList", templateParameters);
  }

  public IssueList_HtmlTemplateComponent() {
    super(null, null, "IssueList");
  }

  /**
   * Installs the before-render hook and five event handlers, each keyed by getEventPath. The
   * onAttach, reload and toggleIssueEditMode paths are the same ones that renderTemplate writes
   * into its Webr.Event.callMethod calls, so renaming one side requires renaming the other.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Hierarchy mode rebuilds the tree before every render. Flat mode keeps the previous list
        // and calls init only when no list exists yet or a recalculating reload has set
        // lazyRefreshImpossible.
        if (isHierarchyMode()) {
          if (log.isDebugEnabled()) {
            log.debug("Before render");
          }
          init();
        } else if (issues == null || lazyRefreshImpossible) {
          init();
        }
        // Cleared before rendering so that refreshHierarchy callbacks fired after this render can
        // queue a new full refresh.
        refreshScheduled = false;
        // Restarts the counter at the page's absolute offset so that markIssue compares true
        // positions with orderedIssues. For example, with offset 20 and orderedIssues 22, the
        // first two marked items get true and the third gets false.
        currentIssueNum = (((PagerInfo) getTemplateParameters().get("pagerInfo"))).getIssuesDTO().offset;
      }
    };
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetCustomOrder")) {
      public void handle() {
        // Private method reached only through this handler. It persists the order reset and then
        // reloads with recalculation.
        resetCustomOrder();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onAttach")) {
      public void handle() {
        // The client sends the focused issue's id as a string, and onAttach resolves it to an
        // entity.
        onAttach((String) ControllerOperations.getEventParameter("__param__issueId", String.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reload")) {
      public void handle() {
        // The client's refreshList function supplies this Boolean, and true also recomputes the
        // pager.
        reload((Boolean) ControllerOperations.getEventParameter("__param__recalculateIssues", Boolean.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleIssueEditMode")) {
      public void handle() {
        // The framework converts the parameter to an Entity before toggleIssueEditMode looks up
        // that issue's item.
        toggleIssueEditMode((Entity) ControllerOperations.getEventParameter("__param__i", Entity.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isHierarchyMode")) {
      public void handle() {
        isHierarchyMode();
      }
    });
  }

  /**
   * Runs on entry into this component. It supplies false defaults for two Boolean parameters that
   * renderTemplate unboxes or forwards to children, resets both flags, and computes the page so
   * that issues or hierarchy exists before the first render.
   */
  protected void onEnter() {
    // renderTemplate calls Boolean.toString on this value after unboxing it, so it needs a
    // non-null default.
    if (getTemplateParameters().get("issueListFocused") == null) {
      getTemplateParameters().put("issueListFocused", false);
    }
    // Forwarded to every issue item as a Boolean; the default keeps child components from
    // receiving null.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    refreshScheduled = false;
    lazyRefreshImpossible = false;
    init();
  }

  /**
   * Writes the wrapper div, the reset-order link and its tooltip, the sidebar toggler, the
   * select-all child, one child per issue or root node, and two script blocks that configure the
   * client-side list. The children must match doBuildComponentTree in name and parameters so that
   * reuse by name works.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id defaults to this component's labeled input name, and registering it as the
    // refresh element lets HtmlTemplate.refresh replace this div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueList"));
    setRefreshElementId(id);
    // If the framework renders this component in hidden form, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issues-wrapper ");
    // The CSS class reflects the current display mode. See getIssueContentStyleClass.
    builderContext.append(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueContentStyleClass());
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetCustomOrder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetCustomOrder"))));
    builderContext.append("\"");
    builderContext.append(" class=\"reset-order ");
    // Hidden when no issue on the page has a custom order, or when a folder is set and the user
    // lacks UPDATE access to it. The operators group as A || (B && C), so with no folder only
    // orderedIssues decides. For example, orderedIssues 0 hides the link.
    if ((((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"))).getIssuesDTO().orderedIssues == 0 || !EntityOperations.equals(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null) && !(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), "IssueFolder"))).isFolderAccessible(Operation.UPDATE, ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder())) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetCustomOrderTip"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetCustomOrderTip"))));
    builderContext.append("\"");
    builderContext.append(" class=\"sort-action-icon reset-order-tooltip\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("IssueList.Reset_custom_order", builderContext);
    builderContext.appendIndent();
    builderContext.append("<span class=\"sort-action-arrow\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sbToggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbToggler"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The shortcut's presentation is HTML-escaped before it goes into the message, and the
    // finished title is escaped again as an attribute value.
    builderContext.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("IssueList.Expand/collapse_sidebar_{shortcut}", builderContext, (HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getPresentation())))));
    builderContext.append("\"");
    builderContext.append(" class=\"sidebar-toggler\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"arrow-l-grey sidebar-toggler_arrow ");
    // Request-scoped state decides whether the arrow starts in its collapsed style.
    if (IssueRequestDataHolder.get().isSidebarHidden()) {
      builderContext.append("sidebar_collapsed");
    }
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // include "selectAllIssues"
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
    childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
    childTemplateParameters.put("pagerInfo", ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
    TemplateComponent childTemplateComponent;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sai";
        // Reusing the previous render's child with the same name keeps its component state, and
        // only its parameters are replaced. A new child is built only on the first render.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created detached and is never registered as a
        // child.
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
    }
    childTemplateComponent.setRefName("sai");
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    new AbstractWrapper(childTemplateComponent) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Renders the child into the same builder, so its markup appears at this point in the output.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()) {
      // Hierarchy mode renders one IssueItemHierarchy child per root node, and those children
      // render their subtrees.
      for (IssueHierarchyNode hierarchy : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getChildren()) {
        // include "issueItemHierarchy"
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("hierarchy", hierarchy);
        childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        // Each root gets its own refresh callback, but the callback ignores that root and compares
        // against lastRefreshedIssue.
        childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(hierarchy.getIssue()));
        childTemplateParameters2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters2.put("refreshHierarchy", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshHierarchy());
        // Calls markIssue once per root, so the counter advances once per top-level node and not
        // once per issue in the subtree.
        childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        childTemplateParameters2.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters2.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent childTemplateComponent2;
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // The child name is built from "ih" and the root issue, which is the key
            // getIssueItemTemplate uses through getRootIssue.
            String childTemplateName = ParameterUtil.getParameterString("ih", hierarchy.getIssue());
            childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent2 == null) {
              childTemplateComponent2 = new IssueItemHierarchy_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
            } else {
              childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
            }
          } else {
            childTemplateComponent2 = new IssueItemHierarchy_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
          }
        }
        childTemplateComponent2.setRefName("ih");
        childTemplateComponent2.setCallParam(hierarchy.getIssue());
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
        // Flushes after each root so that output is written item by item.
        builderContext.flush();
      }
    } else {
      // Issues created in this session are rendered first, above the page's issues. They get no
      // mark parameter and are draggable only if they match the current filter.
      if (((Iterable<Entity>) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) != null) {
        for (Entity issue : (Iterable<Entity>) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
          // include "issueItem"
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters2 = new StringHashMap();
          childTemplateParameters2.put("issue", issue);
          childTemplateParameters2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
          childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
          childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
          childTemplateParameters2.put("draggable", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDraggable(issue));
          childTemplateParameters2.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
          childTemplateParameters2.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent childTemplateComponent2;
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              // Uses the same "i"+issue naming as page issues. Because init removes created issues
              // from the issues list, two children do not share a name.
              String childTemplateName = ParameterUtil.getParameterString("i", issue);
              childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent2 == null) {
                childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
              } else {
                childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
              }
            } else {
              childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
            }
          }
          childTemplateComponent2.setRefName("i");
          childTemplateComponent2.setCallParam(issue);
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
            }
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
          builderContext.appendNewLine();
        }
      }
      // Page issues are draggable without a check, and each one consumes one markIssue position.
      for (Entity issue : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", issue);
        childTemplateParameters2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
        childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        childTemplateParameters2.put("draggable", true);
        childTemplateParameters2.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters2.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent childTemplateComponent2;
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("i", issue);
            childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent2 == null) {
              childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
            } else {
              childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
            }
          } else {
            childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
          }
        }
        childTemplateComponent2.setRefName("i");
        childTemplateComponent2.setCallParam(issue);
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
        builderContext.flush();
      }
    }
    // The clipboard subscription is emitted only for users who may attach files. A paste calls
    // back onAttach with the id of the client's focused issue.
    if ((((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("ClipboardUtils.getInstance(\"");
      // The window id is escaped as a JavaScript string literal because it is placed inside a
      // quoted argument.
      builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
      builderContext.append("\").subscribe(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onAttach")));
      builderContext.append("\", {__param__issueId: commonController.getFocusedIssueId()});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // This script hands the client-side list controller its element, settings and callbacks into
    // this component.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("issues.updateIssueList({content: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueList"))));
    builderContext.append("\", []), focusOnLoad: ");
    // Unboxes issueListFocused, which onEnter made non-null.
    builderContext.append(Boolean.toString(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueListFocused"))));
    builderContext.append(", outlineIssueId: \"");
    // Uses the id of the first created issue, or an empty string when the created-issues
    // collection is empty.
    builderContext.append(JsStringUtil.stringLiteral(QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues"))) ? "" : (((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues"))), "Issue"))).getId(QueryOperations.getFirst(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues"))))));
    builderContext.append("\", toggleEditMode: function (issueId) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleIssueEditMode")));
    // preventDoubleSubmit asks the client not to send the toggle again while one is in flight.
    builderContext.append("\", {__param__i: issueId}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, sortData: {maxLevel: ");
    builderContext.append(String.valueOf(HierarchyUtil.MAX_LEVEL));
    builderContext.append(", lastIssueOnPrevPage: \"");
    // When the DTO has no issue on the previous page, null is passed to the escaping call;
    // otherwise that issue's id is passed.
    builderContext.append(JsStringUtil.stringLiteral(EntityOperations.equals(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().lastIssueOnPrevPage, null) ? null : (((IssueImpl) DnqUtils.getPersistentClassInstance(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().lastIssueOnPrevPage, "Issue"))).getId(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().lastIssueOnPrevPage)));
    builderContext.append("\", wfId: \"");
    // The folder's fully qualified id, and whether that folder keeps a custom order, tell the
    // client where a drag-and-drop order applies.
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder())));
    builderContext.append("\", orderExpected: ");
    builderContext.append(Boolean.toString(SpecialFolders.hasCustomOrder(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder())));
    builderContext.append(", queryString: \"");
    builderContext.append(JsStringUtil.stringLiteral(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery()));
    builderContext.append("\", subtaskTypeName: \"");
    // The role name of the subtask link prototype, taken with false as its first argument, is
    // passed so the client can label subtask links.
    builderContext.append(JsStringUtil.stringLiteral(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getRoleName(false, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask())));
    builderContext.append("\", brandNewIssues: \"");
    // Ids of the issues created in this session. See getNewIssueIdsString for the format.
    builderContext.append(JsStringUtil.stringLiteral(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNewIssueIdsString()));
    builderContext.append("\", refreshList: function (recalculateIssues) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The client's refreshList calls reload with the recalculateIssues flag the client chooses.
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_reload")));
    builderContext.append("\", {__param__recalculateIssues: recalculateIssues});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, isHierarchyMode: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return ");
    // The mode is written as a constant when the page is rendered, so the client keeps this value
    // until the next render.
    builderContext.append(Boolean.toString(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()));
    builderContext.append(";");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}}});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child-component tree as renderTemplate, with the same names, parameters and
   * order, but writes no HTML. A reused child is registered again under its name. When there is no
   * current component, children use their single-argument constructors and stay detached.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
    childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
    childTemplateParameters.put("pagerInfo", ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
    TemplateComponent childTemplateComponent;
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sai";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    // Recurses into the select-all child so that its own descendants are built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()) {
      for (IssueHierarchyNode hierarchy : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getChildren()) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("hierarchy", hierarchy);
        childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(hierarchy.getIssue()));
        childTemplateParameters2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters2.put("refreshHierarchy", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshHierarchy());
        // markIssue runs here too and advances currentIssueNum, so after a tree build the counter
        // no longer equals the pager offset.
        childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        childTemplateParameters2.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters2.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent childTemplateComponent2;
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("ih", hierarchy.getIssue());
            childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent2 != null) {
              childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
            } else {
              childTemplateComponent2 = new IssueItemHierarchy_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
          } else {
            childTemplateComponent2 = new IssueItemHierarchy_HtmlTemplateComponent(childTemplateParameters2);
          }
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
    } else {
      if (((Iterable<Entity>) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) != null) {
        for (Entity issue : (Iterable<Entity>) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
          Map<String, Object> childTemplateParameters2 = new StringHashMap();
          childTemplateParameters2.put("issue", issue);
          childTemplateParameters2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
          childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
          childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
          // Created issues use the same filter-match test for draggable as in renderTemplate,
          // which keeps both trees' parameters equal.
          childTemplateParameters2.put("draggable", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDraggable(issue));
          childTemplateParameters2.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
          childTemplateParameters2.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent childTemplateComponent2;
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("i", issue);
              childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent2 != null) {
                childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
              } else {
                childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
            } else {
              childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(childTemplateParameters2);
            }
          }
          TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
        }
      }
      for (Entity issue : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", issue);
        childTemplateParameters2.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
        childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        // Page issues are marked draggable here as in renderTemplate.
        childTemplateParameters2.put("draggable", true);
        childTemplateParameters2.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
        childTemplateParameters2.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent childTemplateComponent2;
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("i", issue);
            childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent2 != null) {
              childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
            } else {
              childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
          } else {
            childTemplateComponent2 = new IssueItem_HtmlTemplateComponent(childTemplateParameters2);
          }
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
    }
  }

  /**
   * Resets the custom order on the filter data and flushes the transient session so that the
   * change is stored before reload(true) recomputes the pager from the data.
   */
  private void resetCustomOrder() {
    ((FilterData) getTemplateParameters().get("filterData")).resetOrder();
    DnqUtils.getCurrentTransientSession().flush();
    reload(true);
  }

  /**
   * Recomputes the page data for the current mode and logs how long that took. If fetching throws
   * ProcessingTookToLongException, the failure time is logged, the exception is rethrown, and
   * issues and hierarchy keep their previous values.
   */
  public void init() {
    if (log.isDebugEnabled()) {
      log.debug("Init issue list. Hierarchy mode: " + isHierarchyMode());
    }
    final Timings t = new Timings();
    try {
      if (isHierarchyMode()) {
        // The tree is built from the page's issues together with the filter data.
        hierarchy = IssueHierarchyNode.buildHierarchy(getIssues(), ((FilterData) getTemplateParameters().get("filterData")));
      } else {
        // Removes issues created in this session, because renderTemplate lists those separately
        // first. The result is materialized into a list so that the tree build and the render
        // iterate the same items.
        issues = Sequence.fromIterable(QueryOperations.exclude(getIssues(), (Iterable<Entity>) (getTemplateParameters().get("createdIssues")))).toListSequence();
      }
    } catch (ProcessingTookToLongException pttle) {
      t.checkpoint("fail");
      logPerformance(t, " failed in ");
      throw pttle;
    }
    // The success checkpoint is recorded only when the fetch did not throw.
    t.checkpoint("toList");
    logPerformance(t, " took ");
  }

  /**
   * Builds a message from the mode prefix, the filter query, the folder's query as context (empty
   * when there is no folder), the action text and the formatted total. For example: "Getting page
   * for query [q] in context [] took " followed by the time. The message goes to debug output and
   * to PerformanceLog with the raw nanosecond total.
   */
  private void logPerformance(Timings t, String action) {
    final long nanos = t.getTotal();
    final Entity watchFolder = ((FilterData) getTemplateParameters().get("filterData")).getFolder();
    String context = EntityOperations.equals(watchFolder, null) ? "" : (((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder"))).getQuery(watchFolder);
    String message = (isHierarchyMode() ? "Hierarchy mode. " : "") + "Getting page for query [" + ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery() + "] in context [" + context + ']' + action + t.formatNanos(nanos);
    if (log.isDebugEnabled()) {
      log.debug(message);
    }
    PerformanceLog.info(message, nanos);
  }

  /**
   * Resolves the id and returns when no issue matches or the current user may not add attachments
   * to it. Otherwise it refreshes that issue's item, passing true to both arguments of
   * refreshIssue.
   */
  public void onAttach(String issueId) {
    final Entity i = IssueImpl.fromId(issueId);
    if (EntityOperations.equals(i, null) || !IssueAttachmentImpl.canCreateAttachment(i)) {
      return;
    }
    // The item is absent when the issue is not rendered in this list, and then nothing is
    // refreshed.
    final IssueItem_HtmlTemplateComponent issueTemplate = getIssueItemTemplate(i);
    if (issueTemplate != null) {
      issueTemplate.refreshIssue(true, true);
    }
  }

  /**
   * Takes pageSize issues from the DTO's issuesAtLeast sequence, which makes up the current page.
   */
  private Iterable<Entity> getIssues() {
    final IssuesDTO dto = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO();
    return QueryOperations.take(dto.issuesAtLeast, dto.pageSize);
  }

  /**
   * With recalculateIssues, it sets lazyRefreshImpossible and updates the pager so that
   * before-render recomputes the list. It then calls init and queues a refresh of this component
   * in the command response.
   */
  public void reload(boolean recalculateIssues) {
    if (recalculateIssues) {
      this.lazyRefreshImpossible = true;
      ((PagerInfo) getTemplateParameters().get("pagerInfo")).update();
    }
    init();

    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Returns the callback that hierarchy items call with the updated issue and its previous state.
   * If the first root containing the issue still gives it the same parent and the previous state
   * shows no added or removed links, only that item is redrawn. Otherwise one full refresh of the
   * list is queued.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> refreshHierarchy() {
    return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity updatedIssue, Entity oldIssue) {
        if (log.isDebugEnabled()) {
          log.debug("Refresh hierarchy [" + (((IssueImpl) DnqUtils.getPersistentClassInstance(updatedIssue, "Issue"))).getId(updatedIssue) + "]");
        }
        // Returns early after the cheap redraw; every other path falls through to the full-refresh
        // check.
        if (hierarchy.getChildren() != null) {
          for (IssueHierarchyNode root : hierarchy.getChildren()) {
            Entity parentIssue = root.getParent(updatedIssue);
            // Skips roots whose subtree does not contain the issue, unless the issue is the root
            // itself.
            if (EntityOperations.equals(parentIssue, null) && !EntityOperations.equals(updatedIssue, root.getIssue())) {
              continue;
            }
            // The issue's position in the tree is unchanged and no refresh is pending, so
            // redrawing its own item is enough.
            if (EntityOperations.equals(parentIssue, ((IssueImpl) DnqUtils.getPersistentClassInstance(updatedIssue, "Issue")).getParentIssue(updatedIssue)) && QueryOperations.isEmpty((IssueLinkPrototypeUtil.getAllAddedLinkedIssues(oldIssue))) && QueryOperations.isEmpty((IssueLinkPrototypeUtil.getAllRemovedLinkedIssues(oldIssue))) && !refreshScheduled) {
              redrawIssueIfPresent(getIssueItemTemplate(updatedIssue));
              return;
            }
            // Only the first root that contains the issue is checked; when its test fails, the
            // code goes on to a full refresh.
            break;
          }
        }
        // The flag keeps a second full refresh from being queued until before-render clears it.
        if (!refreshScheduled) {
          if (log.isDebugEnabled()) {
            log.debug("Rebuild hierarchy");
          }
          Widget.addCommandResponseSafe(IssueList_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueList_HtmlTemplateComponent.this));
          refreshScheduled = true;
        }
      }
    };
  }

  /**
   * Switches the issue's item between view and edit mode, and does nothing when the issue has no
   * item in this list.
   */
  public void toggleIssueEditMode(Entity i) {
    IssueItem_HtmlTemplateComponent tpl = getIssueItemTemplate(i);
    if (tpl != null) {
      tpl.toggleEditMode();
    }
  }

  /**
   * In flat mode, returns the direct child named from "i" and the issue, or null when there is
   * none. In hierarchy mode, it first finds the child named from "ih" and the issue's root issue,
   * then the "i" child inside that one, so the root naming in renderTemplate and this lookup must
   * agree.
   */
  public IssueItem_HtmlTemplateComponent getIssueItemTemplate(Entity i) {
    return isHierarchyMode() ? ((IssueItem_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents((IssueItemHierarchy_HtmlTemplateComponent) (((IssueItemHierarchy_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents((this)).get(ParameterUtil.getParameterString("ih", (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue"))).getRootIssue(i)))))))).get(ParameterUtil.getParameterString("i", i))) : ((IssueItem_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents((this)).get(ParameterUtil.getParameterString("i", i))));
  }

  /**
   * Returns a callback that ignores root. When a different issue is refreshed, it closes the
   * previously refreshed item if that item has its description, edit form or comments open, then
   * records the new issue. For example, if A is refreshed while expanded and then B is refreshed,
   * A's item is closed.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed(final Entity root) {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        if (!EntityOperations.equals(lastRefreshedIssue, null) && !EntityOperations.equals(lastRefreshedIssue, issue)) {
          IssueItem_HtmlTemplateComponent rootItem = getIssueItemTemplate(lastRefreshedIssue);
          // Unboxes the three Boolean flags on the item's parameters, so each one must be set on
          // any item reached here.
          if (rootItem != null && (((Boolean) rootItem.getTemplateParameters().get("descriptionExpanded")) || (((Boolean) rootItem.getTemplateParameters().get("edit"))) || (((Boolean) rootItem.getTemplateParameters().get("commentsExpanded"))))) {
            rootItem.closeIssue();
          }
        }
        lastRefreshedIssue = issue;
      }
    };
  }

  /**
   * The modes are checked in order: summary gives "oneLine", plus "hierarchyMode" when the
   * hierarchy is shown; properties gives "twoLine"; description gives "threeLine". When none
   * applies, the class is empty.
   */
  public String getIssueContentStyleClass() {
    String styleClass = "";
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto.isSummaryMode(((Entity) getTemplateParameters().get("searchRequest")))) {
      if (dto.isHierarchyMode(((Entity) getTemplateParameters().get("searchRequest")))) {
        styleClass = "oneLine hierarchyMode";
      } else {
        styleClass = "oneLine";
      }
    } else if (dto.isPropertiesMode(((Entity) getTemplateParameters().get("searchRequest")))) {
      styleClass = "twoLine";
    } else if (dto.isDescriptionMode(((Entity) getTemplateParameters().get("searchRequest")))) {
      styleClass = "threeLine";
    }
    return styleClass;
  }

  /**
   * Uses the request-scoped data holder when one exists. Otherwise it reads the showHierarchy
   * property straight from the search request entity.
   */
  private boolean isHierarchyMode() {
    final IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    return ((dto == null) ? ((Boolean) ((Boolean) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("searchRequest")), "showHierarchy", Boolean.class, null))) : dto.isHierarchyMode(((Entity) getTemplateParameters().get("searchRequest"))));
  }

  private boolean markIssue() {
    // Post-increment: the position is compared before it advances. With orderedIssues 3 and a
    // counter at 2, the call returns true and leaves the counter at 3, so the next call returns
    // false.
    return currentIssueNum++ < ((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO().orderedIssues;
  }

  private boolean isDraggable(Entity issue) {
    // An issue is draggable only if it matches the current filter in the filter's context for the
    // current user.
    return (((FilterData) getTemplateParameters().get("filterData")).getFilter().matchesIssue(issue, ((FilterData) getTemplateParameters().get("filterData")).getContext(), CurrentUserResidence.getResident()));
  }

  private String getNewIssueIdsString() {
    // Joins the created issues' ids with commas and adds a comma at each end, so every id is
    // enclosed by commas. For example, ids x and y give ",x,y,".
    return "," + IterableUtils.join(Sequence.fromIterable(((Iterable<Entity>) getTemplateParameters().get("createdIssues"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue"))).getId(it);
      }
    }), ",") + ",";
  }

  /**
   * Static accessor for other components; it returns false when no instance is given.
   */
  public static boolean get$LazyRefreshImpossible(IssueList_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.lazyRefreshImpossible;
    }
    return false;
  }

  /**
   * Static setter that returns the value it stored, or false without doing anything when the
   * instance is null.
   */
  public static boolean set$LazyRefreshImpossible(IssueList_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.lazyRefreshImpossible = value;
      return value;
    }
    return false;
  }

  /**
   * Redraws the item, passing true, only when the lookup found one; the cheap-redraw path in
   * refreshHierarchy may pass null.
   */
  private static void redrawIssueIfPresent(IssueItem_HtmlTemplateComponent checkedDotOperand) {
    if (null != checkedDotOperand) {
      checkedDotOperand.redrawIssue(true);
    }
  }
}
