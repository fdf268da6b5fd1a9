/*
 * Renders one issue as a row in an issue list: an outer HTML div whose class list reflects the
 * row's state flags, containing either a read-only view child ("vi") or, when the "edit" flag is
 * set, an editing layout built from a subcontent child ("s"), an optional tags panel ("tp") and an
 * edit child ("ei"). The per-row state lives in the template parameter map, where onEnter fills
 * defaults. Event handlers and public actions flip those flags and then call refreshIssue or
 * redrawIssue, which re-render the component and queue JavaScript telling the page that the row
 * was redrawn. renderTemplate and doBuildComponentTree make the same child choices, one writing
 * markup and one only building the component tree. An entity listener is attached to the issue in
 * onEnter and detached in onDestroy, so those two calls must stay paired.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.fullScreenIssue.IssueSubcontent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.VerticalProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.ViewIssueNew_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the template named "IssueItem"; its fields hold only what cannot live in
 * the parameter map, and everything else is read from and written to getTemplateParameters().
 */
public class IssueItem_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(IssueItem_HtmlTemplateComponent.class);
  /**
   * The same instance must be kept between onEnter and onDestroy, because removal from
   * EventsMultiplexer is by listener identity on the issue entity.
   */
  private IEntityListener listener;
  private boolean hasError;
  /**
   * Set by redrawIssue before it queues the refresh, and read by renderTemplate to add
   * "issue-selected"; it keeps its value until the next redraw, so a later plain re-render stays
   * selected.
   */
  private boolean focused;
  /**
   * Recomputed by the before-render hook on every render from the "searchRequest" parameter; it
   * drives the "issueContainer_oneline" class and is passed to the view child.
   */
  private boolean summaryMode;


  /**
   * Each constructor passes null for whichever of controller or parent it does not take; the
   * variants without a name use the fixed template name "IssueItem".
   */
  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItem", templateParameters);
  }

  public IssueItem_HtmlTemplateComponent() {
    super(null, null, "IssueItem");
  }


  /**
   * Registers two click handlers that both lead to toggleComments, a hook run before each render,
   * and a handler for a method call coming from the client.
   */
  protected void initEventHandlers() {
    // The event name is derived from the child ref chain "vi" → "ip" → "t" → "ct" and the widget
    // "toggleCommentsDiv", so renaming any of those ref names in the view templates silently
    // unbinds this click.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "t"), "ct").getWidget("toggleCommentsDiv").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.toggleComments();
      }
    }));
    // The close link resolves through "vi" → "cs" → "ac"; it calls toggleComments rather than
    // forcing the flag to false, so it closes only because comments are open whenever the link is
    // shown.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "cs"), "ac").getWidget("closeCommentsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.toggleComments();
      }
    }));
    // Runs before every render so summaryMode and issueChange are current when renderTemplate and
    // doBuildComponentTree read them.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        summaryMode = dto.isSummaryMode((Entity) getTemplateParameters().get("searchRequest"));

        // EntityOperations.equals against null treats a missing or null "issueChange" as absent,
        // so a value supplied by the parent is kept and a lookup happens only on the first render
        // that lacks one.
        if (EntityOperations.equals((Entity) getTemplateParameters().get("issueChange"), null)) {
          // The change record is looked up for the requesting user from IssueRequestDataHolder
          // together with the "issue" parameter, and stored back into the parameters, so later
          // renders reuse it.
          getTemplateParameters().put("issueChange", IssueChangeImpl.getIssueChange(dto.getMe(), (Entity) getTemplateParameters().get("issue")));
        }
      }
    };


    // Bound to the event path "methodCall_toggleExpandIssue"; the client sends the marked state as
    // the Boolean event parameter "__param__marked", which is unboxed into toggleExpandIssue.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExpandIssue")) {
      public void handle() {
        toggleExpandIssue((Boolean) ControllerOperations.getEventParameter("__param__marked", Boolean.class));
      }
    });
  }

  /**
   * Defaults eight flags to false only when they are absent, so values passed in by the parent
   * win; later code unboxes these Booleans directly and relies on them being non-null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if (getTemplateParameters().get("historyExpanded") == null) {
      getTemplateParameters().put("historyExpanded", false);
    }
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    if (getTemplateParameters().get("mark") == null) {
      getTemplateParameters().put("mark", false);
    }
    if (getTemplateParameters().get("draggable") == null) {
      getTemplateParameters().put("draggable", false);
    }
    if (getTemplateParameters().get("ponaehal") == null) {
      getTemplateParameters().put("ponaehal", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }

    // Checked after the defaults, so summary mode overrides even a caller's commentsExpanded=true
    // and rows in summary mode always start with comments closed.
    if (IssueRequestDataHolder.get().isSummaryMode((Entity) getTemplateParameters().get("searchRequest"))) {
      getTemplateParameters().put("commentsExpanded", false);
    }

    // The listener is created with the window id of the current request and registered on the
    // issue entity; onDestroy removes this exact instance.
    listener = new IssueItemListener(this, WindowManager.getWindowManager().getRequestWindowId());
    EventsMultiplexer.getInstance().addListener((Entity) getTemplateParameters().get("issue"), listener);
  }

  /**
   * Removal sits in try so that super.onDestroy runs even if detaching the listener throws.
   */
  protected void onDestroy() {
    try {
      EventsMultiplexer.removeListenerSafe((Entity) getTemplateParameters().get("issue"), listener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Chooses the element id from the "id" parameter, falling back to the labeled name of
   * "issueContainer", and makes it the refresh target so HtmlTemplate.refresh(this) replaces
   * exactly this div; tryRenderHidden may finish the render early, in which case no markup below
   * is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {{
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The "cn" attribute carries the ref path of the container widget so client code can map the
    // element back to this component.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title is non-empty only when "ponaehal" is true; it then holds the localized "does not
    // match a search criteria" message, HTML-escaped.
    builderContext.append(HtmlStringUtil.html((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ponaehal") ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem.This_issue_does_not_match_a_search_criteria", new Object[]{builderContext}) : ""));
    builderContext.append("\"");
    // Each slot in the class list appends either a class name or an empty string, separated by
    // spaces. For example, with edit false, summaryMode true, ponaehal false, description
    // collapsed, a resolved issue, focused true, level style L and mark false, the result is
    // "issueContainer issueContainer_oneline  sort-item  resolved issue-selected L  ". The doubled
    // spaces are harmless because the class attribute is split on whitespace.
    builderContext.append(" class=\"");
    builderContext.append(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) ? "issueContainer" : "");
    builderContext.append(" ");
    builderContext.append(summaryMode ? "issueContainer_oneline" : "");
    builderContext.append(" ");
    builderContext.append((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ponaehal") ? "issue-unrelated" : "");
    builderContext.append(" sort-item ");
    builderContext.append((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded") ? "issue-expanded" : "");
    builderContext.append(" ");
    // Resolution is asked of the Issue persistent class for this entity, so resolved issues get
    // the "resolved" class.
    builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) ? "resolved" : "");
    builderContext.append(" ");
    builderContext.append(focused ? "issue-selected" : "");
    builderContext.append(" ");
    // The level style comes from HierarchyUtil for the "issueLevel" parameter, which is cast to
    // Integer here.
    builderContext.append(HierarchyUtil.getLevelStyle((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
    builderContext.append(" ");
    builderContext.append((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark") ? "marked" : "");
    builderContext.append(" ");
    builderContext.append((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit") ? "listEditIssue" : "");
    builderContext.append("\"");
    // The "iid" attribute holds the issue converted to a string by typeConvertManager; redrawIssue
    // passes the same conversion to commonController.issueRedrawn, so the two must use the same
    // converter.
    builderContext.append(" iid=\"");
    Entity issue = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issue)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // Edit mode wraps the subcontent and the edit form in an "editMode" div; the else branch
    // renders only the view child.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {{
      builderContext.appendIndent();
      builderContext.append("<div class=\"editMode\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Both callbacks are created on this component, so the subcontent's project-change and
      // flip-properties events come back here, to refreshIssue and to the subcontent refresh.
      Map<String, Object> subcontentParameters = new StringHashMap();
      subcontentParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      subcontentParameters.put("fsi", true);
      subcontentParameters.put("onProjectChange", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectChange());
      subcontentParameters.put("onFlipProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
      subcontentParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        // Reuses the child from the previous render under ref name "s" and only replaces its
        // parameters, which keeps that child's own state across re-renders; a new child is created
        // only when none exists. Without a parent, a detached child is built. The child is then
        // registered under its template name and rendered in place.
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childComponent;
        if (parentComponent != null) {
          String refName = ("s");
          childComponent = builderContext.getOldChildTemplateComponent(refName);
          if (childComponent != null) {
            childComponent.setTemplateParameters(subcontentParameters);
          } else {
            childComponent = new IssueSubcontent_HtmlTemplateComponent((parentComponent), refName, subcontentParameters);
          }
        } else {
          childComponent = new IssueSubcontent_HtmlTemplateComponent(null, null, null, subcontentParameters);
        }
        childComponent.setRefName("s");
        if (parentComponent != null) {
          parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        }
        TemplateComponent.buildTemplateComponent(childComponent, builderContext);
      }

      builderContext.appendIndent();
      builderContext.append("<div class=\"center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // The tags panel is rendered only when allowRegularUiUpdate is false; doBuildComponentTree
      // uses the same condition, so the two trees agree on whether "tp" exists.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {{
        Map<String, Object> tagsPanelParameters = new StringHashMap();
        tagsPanelParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // The folder is the "filterFolder" of the current resident user's profile, taken from
        // CurrentUserResidence and not from the request data holder used in the before-render
        // hook.
        tagsPanelParameters.put("folder", AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
        tagsPanelParameters.put("fsi", true);
        tagsPanelParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        tagsPanelParameters.put("css", "tag-list_fsi");
        {
          // Same reuse-or-create pattern as for "s", keyed by ref name "tp".
          TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childComponent;
          if (parentComponent != null) {
            String refName = ("tp");
            childComponent = builderContext.getOldChildTemplateComponent(refName);
            if (childComponent != null) {
              childComponent.setTemplateParameters(tagsPanelParameters);
            } else {
              childComponent = new TagsPanel_HtmlTemplateComponent((parentComponent), refName, tagsPanelParameters);
            }
          } else {
            childComponent = new TagsPanel_HtmlTemplateComponent(null, null, null, tagsPanelParameters);
          }
          childComponent.setRefName("tp");
          if (parentComponent != null) {
            parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
          }
          TemplateComponent.buildTemplateComponent(childComponent, builderContext);
        }
      }}

      // The edit child receives onEditFinish, which saves or reverts and leaves edit mode, and
      // refreshProperties, which redraws the property panel inside "s"; attachActions is passed
      // under the key "attachActions".
      Map<String, Object> editIssueParameters = new StringHashMap();
      editIssueParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      editIssueParameters.put("onEditFinish", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      editIssueParameters.put("refreshProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
      editIssueParameters.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
      editIssueParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        // Same reuse-or-create pattern, keyed by ref name "ei"; refreshIssue later looks up "ei"
        // and then its "atch" child by these names.
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childComponent;
        if (parentComponent != null) {
          String refName = ("ei");
          childComponent = builderContext.getOldChildTemplateComponent(refName);
          if (childComponent != null) {
            childComponent.setTemplateParameters(editIssueParameters);
          } else {
            childComponent = new EditIssue_HtmlTemplateComponent((parentComponent), refName, editIssueParameters);
          }
        } else {
          childComponent = new EditIssue_HtmlTemplateComponent(null, null, null, editIssueParameters);
        }
        childComponent.setRefName("ei");
        if (parentComponent != null) {
          parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        }
        TemplateComponent.buildTemplateComponent(childComponent, builderContext);
      }

      // Closes the "center" div and then the "editMode" div, in the reverse of their opening
      // order, so the indentation and nesting stay balanced.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }} else {

      // The view child gets the display flags plus summaryMode from the field; note that the
      // attach actions are passed here under "attachmentActions", not "attachActions" as for the
      // edit child.
      Map<String, Object> viewIssueParameters = new StringHashMap();
      viewIssueParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      viewIssueParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      viewIssueParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      viewIssueParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      viewIssueParameters.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      viewIssueParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      viewIssueParameters.put("draggable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable"));
      viewIssueParameters.put("summaryMode", summaryMode);
      viewIssueParameters.put("attachmentActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
      viewIssueParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        // Reuse-or-create keyed by "vi"; redrawIssue, refreshIssue and the click handlers in
        // initEventHandlers all locate the view through this ref name.
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childComponent;
        if (parentComponent != null) {
          String refName = ("vi");
          childComponent = builderContext.getOldChildTemplateComponent(refName);
          if (childComponent != null) {
            childComponent.setTemplateParameters(viewIssueParameters);
          } else {
            childComponent = new ViewIssueNew_HtmlTemplateComponent((parentComponent), refName, viewIssueParameters);
          }
        } else {
          childComponent = new ViewIssueNew_HtmlTemplateComponent(null, null, null, viewIssueParameters);
        }
        childComponent.setRefName("vi");
        if (parentComponent != null) {
          parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        }
        TemplateComponent.buildTemplateComponent(childComponent, builderContext);
      }
    }

    // Closes the outer container div opened before the mode branch, for both branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }}

  /**
   * Mirrors renderTemplate's branches, ref names and parameters but only builds the child
   * component tree without writing markup; any change to one method's child set must be made in
   * the other, or the rendered children and the tree children will diverge.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same edit/view split as renderTemplate; here the child is registered inside the parent
    // branch, its ref name is not reset, and parentless children use the parameters-only
    // constructor.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {{

      Map<String, Object> subcontentParameters = new StringHashMap();
      subcontentParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      subcontentParameters.put("fsi", true);
      subcontentParameters.put("onProjectChange", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectChange());
      subcontentParameters.put("onFlipProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
      subcontentParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        // Reuse-or-create for "s" as in renderTemplate, followed by buildComponentTree instead of
        // buildTemplateComponent.
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childComponent;
        if (parentComponent != null) {
          String refName = ("s");
          childComponent = builderContext.getOldChildTemplateComponent(refName);
          if (childComponent != null) {
            childComponent.setTemplateParameters(subcontentParameters);
          } else {
            childComponent = new IssueSubcontent_HtmlTemplateComponent((parentComponent), refName, subcontentParameters);
          }
          parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        } else {
          childComponent = new IssueSubcontent_HtmlTemplateComponent(subcontentParameters);
        }
        TemplateComponent.buildComponentTree(childComponent, builderContext);
      }

      // Must match the condition in renderTemplate so that "tp" exists in both trees or in
      // neither.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {{
        Map<String, Object> tagsPanelParameters = new StringHashMap();
        tagsPanelParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        tagsPanelParameters.put("folder", AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
        tagsPanelParameters.put("fsi", true);
        tagsPanelParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        tagsPanelParameters.put("css", "tag-list_fsi");
        {
          TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childComponent;
          if (parentComponent != null) {
            String refName = ("tp");
            childComponent = builderContext.getOldChildTemplateComponent(refName);
            if (childComponent != null) {
              childComponent.setTemplateParameters(tagsPanelParameters);
            } else {
              childComponent = new TagsPanel_HtmlTemplateComponent((parentComponent), refName, tagsPanelParameters);
            }
            parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
          } else {
            childComponent = new TagsPanel_HtmlTemplateComponent(tagsPanelParameters);
          }
          TemplateComponent.buildComponentTree(childComponent, builderContext);
        }
      }}

      // Same edit-child parameters as in renderTemplate, including the two callbacks bound to this
      // component.
      Map<String, Object> editIssueParameters = new StringHashMap();
      editIssueParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      editIssueParameters.put("onEditFinish", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      editIssueParameters.put("refreshProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
      editIssueParameters.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
      editIssueParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childComponent;
        if (parentComponent != null) {
          String refName = ("ei");
          childComponent = builderContext.getOldChildTemplateComponent(refName);
          if (childComponent != null) {
            childComponent.setTemplateParameters(editIssueParameters);
          } else {
            childComponent = new EditIssue_HtmlTemplateComponent((parentComponent), refName, editIssueParameters);
          }
          parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        } else {
          childComponent = new EditIssue_HtmlTemplateComponent(editIssueParameters);
        }
        TemplateComponent.buildComponentTree(childComponent, builderContext);
      }

    }} else {

      // Same view-child parameters as in renderTemplate, including the "attachmentActions" key.
      Map<String, Object> viewIssueParameters = new StringHashMap();
      viewIssueParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      viewIssueParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      viewIssueParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      viewIssueParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      viewIssueParameters.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      viewIssueParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      viewIssueParameters.put("draggable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable"));
      viewIssueParameters.put("summaryMode", summaryMode);
      viewIssueParameters.put("attachmentActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
      viewIssueParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childComponent;
        if (parentComponent != null) {
          String refName = ("vi");
          childComponent = builderContext.getOldChildTemplateComponent(refName);
          if (childComponent != null) {
            childComponent.setTemplateParameters(viewIssueParameters);
          } else {
            childComponent = new ViewIssueNew_HtmlTemplateComponent((parentComponent), refName, viewIssueParameters);
          }
          parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        } else {
          childComponent = new ViewIssueNew_HtmlTemplateComponent(viewIssueParameters);
        }
        TemplateComponent.buildComponentTree(childComponent, builderContext);
      }
    }
  }

  /**
   * Stores the client's marked flag first so the following redraw already shows or drops the
   * "marked" class, then flips the description; collapsing also closes comments.
   */
  private void toggleExpandIssue(boolean marked) {
    getTemplateParameters().put("mark", marked);
    if ((Boolean) getTemplateParameters().get("descriptionExpanded")) {
      collapseDescription();
    } else {
      expandDescription();
    }
  }

  /**
   * Passes an UPDATE-access predicate on the issue and a localized denial message to
   * UserImpl.checkAccess before any flag changes, so a denied check leaves the row as it was.
   */
  public void toggleEditMode() {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("issue"));
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem_TemplateController.You_have_no_access_rights_to_edit_this_issue", new Object[]{}));

    Boolean edit = (Boolean) getTemplateParameters().get("edit");
    // Flips the flag; for example, edit false becomes true, the refresh renders the edit branch,
    // and the script below sends "issues.toggleEditMode(true);".
    getTemplateParameters().put("edit", !(edit));
    refreshIssue(false, true);
    // The script is built after the flip, so it reads the new "edit" value and keeps the client in
    // step with the server state.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("issues.toggleEditMode(");
        builderContext.append(Boolean.toString(((Boolean) getTemplateParameters().get("edit"))));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Records the change entry for the current resident and issue inside its own _Txn.run
   * transaction before the flag changes and the row redraws with focus.
   */
  private void expandDescription() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueChangeImpl.touch(CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("issue"));
      }
    });
    getTemplateParameters().put("descriptionExpanded", true);
    refreshIssue(false, true);
  }

  /**
   * Also closes comments, so the next expansion starts with comments closed.
   */
  private void collapseDescription() {
    getTemplateParameters().put("descriptionExpanded", false);
    getTemplateParameters().put("commentsExpanded", false);
    refreshIssue(false, true);
  }

  /**
   * Unboxes the current flag, which onEnter guarantees is non-null, then redraws the row with
   * focus.
   */
  public void toggleComments() {
    getTemplateParameters().put("commentsExpanded", !((Boolean) getTemplateParameters().get("commentsExpanded")));
    refreshIssue(false, true);
  }

  /**
   * When outlineLastAttachment is true, marks the last attachment for outlining on the attachment
   * panel of whichever child is shown: "ei"/"atch" in edit mode, otherwise "vi"/"atchs" only if
   * the description is expanded; a collapsed view gets no outline. It then redraws and notifies
   * the parent.
   */
  public void refreshIssue(boolean outlineLastAttachment, boolean focus) {
    if (outlineLastAttachment) {
      if ((Boolean) getTemplateParameters().get("edit")) {
        AttachmentPanel_HtmlTemplateComponent.set$OutlineLast((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ei")).get("atch"), true);
      } else if ((Boolean) getTemplateParameters().get("descriptionExpanded")) {
        AttachmentPanel_HtmlTemplateComponent.set$OutlineLast((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ViewIssueNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")).get("atchs"), true);
      }

    }

    // After the redraw, the callback stored under "issueRefreshed" is cast and invoked with the
    // issue, so every caller of refreshIssue expects the parent to have supplied it; closeIssue
    // bypasses this by calling redrawIssue directly.
    redrawIssue(focus);
    ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("issueRefreshed")).invoke((Entity) getTemplateParameters().get("issue"));
  }

  /**
   * Clears the FilterData user objects, copies descriptionExpanded straight into the existing view
   * child (absent in edit mode, hence the null check), records focus, then queues a refresh of
   * this component followed by a script for the client.
   */
  void redrawIssue(Boolean focus) {
    if (log.isDebugEnabled()) {
      log.debug("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getId((Entity) getTemplateParameters().get("issue")) + "] Redraw. Focus: " + focus);
    }

    ((FilterData) getTemplateParameters().get("filterData")).clearUserObjects();

    ViewIssueNew_HtmlTemplateComponent issueView = (ViewIssueNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi");
    if (issueView != null) {
      issueView.getTemplateParameters().put("descriptionExpanded", (Boolean) getTemplateParameters().get("descriptionExpanded"));
    }
    // Set before the refresh is queued so that the render it triggers reads the new value for
    // "issue-selected".
    focused = focus;

    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // The script reads the edit flag into editMode, shows the container's children only when
    // editing, and then calls commonController.issueRedrawn with the issue string, the focus flag
    // and editMode, keeping the result in a local variable item.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var editMode = ");
        builderContext.append(Boolean.toString(((Boolean) getTemplateParameters().get("edit"))));
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("editMode && $(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
        builderContext.append("\", [])).children().show();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var item = commonController.issueRedrawn(\"");
        Entity issue = (Entity) getTemplateParameters().get("issue");
        // The issue string is escaped as a JavaScript literal and produced by the same converter
        // as the "iid" attribute in renderTemplate.
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issue)));
        builderContext.append("\", ");
        builderContext.append(Boolean.toString(focus));
        builderContext.append(", editMode);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Resets the description, comments, history and edit flags but leaves mark and draggable alone,
   * then redraws without focus; it calls redrawIssue rather than refreshIssue, so no
   * last-attachment outline is set and "issueRefreshed" is not invoked.
   */
  public void closeIssue() {
    getTemplateParameters().put("descriptionExpanded", false);
    getTemplateParameters().put("commentsExpanded", false);
    getTemplateParameters().put("historyExpanded", false);
    getTemplateParameters().put("edit", false);
    redrawIssue(false);
  }

  /**
   * Returns the callback given to the edit child. On submit it checks UPDATE access and flushes
   * the current transient session; otherwise it reverts that session. Either way it then calls
   * toggleEditMode, which checks access again and flips edit back off. An exception from the check
   * or the flush propagates before the toggle, so the row stays in edit mode.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {{
    // The component is captured in t so the nested anonymous classes can reach its parameters and
    // methods.
    final IssueItem_HtmlTemplateComponent t = this;
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean submit) {
        if (submit) {
          UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
            public Boolean invoke() {
              return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) t.getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) t.getTemplateParameters().get("issue"));
            }
          }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem_TemplateController.You_have_no_rights_to_update_this_issues", new Object[]{}));
          DnqUtils.getCurrentTransientSession().flush();
        } else {
          DnqUtils.getCurrentTransientSession().revert();
        }

        t.toggleEditMode();
      }

    };
  }}

  private void setIssueSavedState(FieldRequiredException fre) {
    if (fre != null) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var mainDiv = $(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("if (mainDiv.children(\".\" + \"issue-is-not-saved\").empty()) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("mainDiv.prepend(\"");
          builderContext.saveBuffer();
          builderContext.append("<div");
          builderContext.append(" class=\"issue-is-not-saved\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueItem_TemplateController.Issue_is_not_saved_{message}", builderContext, new Object[]{fre.getMessage()});
          builderContext.append("</div>");
          builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var mainDiv = $(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("mainDiv.children(\".\" + \"issue-is-not-saved\").remove();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Returns the callback given to the edit child; it ignores its Boolean argument and refreshes
   * only the "vp" child inside "s", which exists only while the edit branch has built "s".
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> refreshProperties() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean r) {
        Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s")).get("vp"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s")).get("vp")));
      }

    };
  }

  /**
   * Returns the callback for the subcontent's project change; it performs a full refreshIssue with
   * focus and no attachment outline, which also invokes "issueRefreshed".
   */
  private _FunctionTypes._void_P0_E0 projectChange() {{
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.refreshIssue(false, true);
      }

    };
  }}

  /**
   * Returns the callback for flipping properties: it refreshes only the "s" child, then toggles
   * "toolbar_left-pos" on every element with class "issues-toolbar" on the page, not only on those
   * inside this row.
   */
  private _FunctionTypes._void_P0_E0 onFlipProperties() {{
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s"), HtmlTemplate.refresh((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s")));
        IssueItem_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(\".issues-toolbar\").toggleClass(\"toolbar_left-pos\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueItem_HtmlTemplateComponent.this)));
      }

    };
  }}
}
