/*
 * Builds and runs the in-place issue edit form: it renders the form's HTML and client-side script,
 * assembles child components around one issue entity, and handles the form's server-side events.
 * Shared state lives in the template parameter map: the "issue" entity, callbacks such as
 * "onEditFinish", "refreshProperties", "onDraftUpdated" and "refreshDraftMessage", and boolean
 * flags that onEnter defaults to false. The order of a lifetime is: onEnter fills defaults and
 * attaches an entity listener; the before-render hook reads per-render facts about the issue and
 * user; renderTemplate and doBuildComponentTree create or reuse the same children under the same
 * conditions; submit or cancel ends editing through "onEditFinish"; and onDestroy detaches the
 * listener and deletes the issue if it is still marked "tmp". While editing, the listener
 * refreshes properties, preview and text when the issue is updated by the user who opened the
 * form.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.MultipleDraftsFeatureFlag;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DraftListener;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.inplaceSimilarIssue.SimilarIssuePanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Server-side component for one issue edit form; children are looked up by their ref names ("eit",
 * "ip", "sip", "cd", and others), so those strings must stay identical between the build and
 * render methods and the handlers.
 */
public class EditIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Written to only by the debug trace in isUpdateEditIssueTextRequired.
   */
  protected static Log log = LogFactory.getLog(EditIssue_HtmlTemplateComponent.class);
  /**
   * Null until onEnter creates it; startListener and stopListener attach and detach this same
   * object for the current "issue" entity, and stopListener does nothing while it is null.
   */
  private IEntityListener listener;
  /**
   * Recomputed by the before-render hook on every render from the issue's links, so it reflects
   * the state at render time rather than at construction.
   */
  private boolean hasLinks;
  /**
   * Recomputed by the before-render hook on every render from the issue's tags.
   */
  private boolean hasTags;
  /**
   * Mirrors the profile flag "doNotShowCloseEditIssueFormConfirm"; loaded before each render,
   * overwritten by the confirmClose callback, and read by showConfirmationDialog to skip the close
   * dialog.
   */
  private boolean noCloseConfirm;
  /**
   * Loaded from the issue's "reporter" association by the before-render hook.
   */
  private Entity reporter;
  /**
   * Server-side half of the template-URL toggle; the click handler flips it and sends script that
   * toggles the client widgets to match, so both sides stay paired only if every toggle goes
   * through that handler.
   */
  private boolean showUrlForIssueTemplate;
  private Iterable<Entity> issueCreateAccessibleProjects;
  private String projectName;
  /**
   * Set by the before-render hook from the current user; renderTemplate and doBuildComponentTree
   * both read it to decide whether a visibility child is added, so it must be set before either
   * runs.
   */
  private boolean isGuest;

  /**
   * The constructors differ only in which of action controller, parent component, template name
   * and parameters they pass to the base class.
   */
  public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level variants use the fixed template name "EditIssue" and have neither controller nor
   * parent.
   */
  public EditIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssue", templateParameters);
  }

  public EditIssue_HtmlTemplateComponent() {
    super(null, null, "EditIssue");
  }

  /**
   * Registers the before-render hook plus handlers for the submit and cancel buttons, the project
   * selector of the "eit" child, the template-URL link, and three method-call event paths that
   * client script can invoke by name.
   */
  protected void initEventHandlers() {
    // Runs before each render so that hasTags, hasLinks, reporter, noCloseConfirm and isGuest
    // describe the issue and user as they are at that moment.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        hasTags = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).hasTags(((Entity) getTemplateParameters().get("issue")));
        hasLinks = !(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllLinkedIssues(((Entity) getTemplateParameters().get("issue")))));
        reporter = AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "reporter");
        Entity user = CurrentUserResidence.getResident();
        // The flag lives on the user's "profile" entity and is read with a null default, the same
        // field that confirmClose writes.
        noCloseConfirm = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "doNotShowCloseEditIssueFormConfirm", Boolean.class, null);
        isGuest = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
      }
    };
    // The cancel button closes the form at once through cancel(), calling "onEditFinish" with
    // false; it does not consult noCloseConfirm or show the confirmation dialog, which only the
    // "methodCall_showConfirmationDialog" path does.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssue_HtmlTemplateComponent.this.cancel();
      }
    }));
    // The submit button and the "methodCall_submit" path both end in submit(), so a click and the
    // keyboard shortcut behave the same.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssue_HtmlTemplateComponent.this.submit();
      }
    }));
    // Handles a project change in the text child's "project" selector. For a draft, a project the
    // user may not create issues in is replaced by the user's initial draft project after an info
    // message; for an existing issue, missing update or create rights raise SecurityException.
    // Only when those checks pass is the issue moved, flushed and its text reloaded.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "eit").getWidget("project").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity user = CurrentUserResidence.getResident();
        // The chosen project is read from the labeled input of whichever widget fired the event,
        // converted to an Entity.
        Entity selectedProject = (Entity) ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class);
        Entity project = selectedProject;
        // Drafts get a soft fallback, while existing issues get a hard failure; the two branches
        // differ because a draft still has to land in some project the user can create issues in.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) getTemplateParameters().get("issue")))) {
          if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_ISSUE, project, user))) {
            // Tells the user, by the chosen project's name, that create rights there are gone; the
            // name falls back to IssueFolderImpl's null name when the project has none.
            Widget.addCommandResponseSafe(EditIssue_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditIssue_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Create_issue_permissions_revoked_for_project_{0}", new Object[]{PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())})));
            try {
              // Replaces the chosen project with the user's initial draft project; if that lookup
              // throws SecurityException the user has no usable project at all.
              project = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getDraftInitialProject(user);
            } catch (SecurityException se) {
              // With no project to fall back to, the form is closed through "onEditFinish" with
              // false before the exception is rethrown, so the editor does not stay open on an
              // issue it cannot place; the callback is optional and skipped when absent.
              if (getTemplateParameters().get("onEditFinish") != null) {
                ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onEditFinish")).invoke(false);
              }
              throw se;
            }
          }
        } else {
          // An existing issue may only be moved when the user still has update access to it and
          // create rights in the target project; either failure aborts before any change is made.
          if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.UPDATE, ((Entity) getTemplateParameters().get("issue"))))) {
            throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue_TemplateController.Update_issue_permissions_revoked", new Object[]{}));
          }
          if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_ISSUE, project, user))) {
            throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue_TemplateController.Create_issue_permissions_revoked", new Object[]{}));
          }
        }
        // Moves the issue by setting its many-to-one "project" aggregation, which also places it
        // in the project's "issues" collection.
        AggregationAssociationSemantics.setManyToOne(project, "issues", "project", ((Entity) getTemplateParameters().get("issue")));
        // Flushes the transient session so the move is persisted before the text child is asked to
        // reload.
        DnqUtils.getCurrentTransientSession().flush();
        ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")).reloadText();
        // For users who are not guests, the issue's "permittedGroup" link is cleared on every
        // project change.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user))) {
          UndirectedAssociationSemantics.setManyToOne(null, "securedIssues", "permittedGroup", ((Entity) getTemplateParameters().get("issue")));
        }
        // "refreshProperties" is optional here and is invoked with true after a project change,
        // whereas updatedSync invokes it with false.
        if (getTemplateParameters().get("refreshProperties") != null) {
          ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("refreshProperties")).invoke(true);
        }
      }
    }));
    // Toggles the issue-template URL. Turning it on builds a "NewIssue" URL with the project's
    // shortName, clearDraft=true, and the trimmed description and summary, then appends the
    // issue's commands as repeated "c" parameters; turning it off only sends script that hides the
    // field.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("chageIssueTemplateURLVisibility").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showUrlForIssueTemplate = !(showUrlForIssueTemplate);
        if (showUrlForIssueTemplate) {
          // Each command is URL-encoded as UTF-8 before joining, because these strings are
          // appended to the query by hand rather than through QueryParameter.
          Iterable<String> commands = CommandUtil.issueToCommandsFromBlank(((Entity) getTemplateParameters().get("issue")));
          commands = Sequence.fromIterable(commands).select(new ISelector<String, String>() {
            public String select(String it) {
              try {
                // URLEncoder turns spaces into '+' and escapes reserved characters, e.g. "State
                // Open" becomes "State+Open".
                return URLEncoder.encode(it, "UTF-8");
              } catch (UnsupportedEncodingException e) {
                return null;
              }
            }
          });
          // Wrapped in Wrappers._T so the anonymous script builder below can read the value after
          // it has been reassigned twice.
          final Wrappers._T<String> url = new Wrappers._T<String>(UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{new QueryParameter("project", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "project"), "shortName", String.class, null), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("clearDraft", true, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("description", EditIssue_HtmlTemplateComponent.trimNullable(PrimitiveAssociationSemantics.getBlobAsString(((Entity) getTemplateParameters().get("issue")), "description")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("summary", EditIssue_HtmlTemplateComponent.trimNullableAlt(((String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("issue")), "summary", String.class, null))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))}));
          // Joins the encoded commands with "&c=". For example, commands "Priority Major" and
          // "Type Bug" add "&c=Priority+Major&c=Type+Bug" to the URL built above.
          url.value += "&c=" + IterableUtils.join(Sequence.fromIterable(commands), "&c=");
          // The finished URL goes through UrlUtil.tryPrependBaseUrl before it is sent to the
          // browser.
          url.value = UrlUtil.tryPrependBaseUrl(url.value);
          // Sends script that toggles the "generate-template__close" class on the link, writes the
          // URL into the read-only input, fades the input in over 200 ms and selects its text.
          EditIssue_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              // Widget ids are passed through JsStringUtil.stringLiteral so they sit inside the
              // double-quoted script string without breaking it.
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "chageIssueTemplateURLVisibility"))));
              builderContext.append("\", [])).toggleClass(\"generate-template__close\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "urlForIssueTemplate"))));
              builderContext.append("\", [])).val(\"");
              // The URL carries the issue's summary and description, so it is escaped as a script
              // string literal before being placed between quotes.
              builderContext.append(JsStringUtil.stringLiteral(url.value));
              builderContext.append("\").fadeIn(200);");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "urlForIssueTemplate"))));
              builderContext.append("\", []).select();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditIssue_HtmlTemplateComponent.this)));
        } else {
          // Turning the toggle off hides the URL input and toggles the same class back on the
          // link, undoing the on branch.
          EditIssue_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "urlForIssueTemplate"))));
              builderContext.append("\", [])).hide();");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "chageIssueTemplateURLVisibility"))));
              builderContext.append("\", [])).toggleClass(\"generate-template__close\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditIssue_HtmlTemplateComponent.this)));
        }
      }
    }));
    // These method-call paths let client script call into this component by event path;
    // renderTemplate emits a call to "methodCall_submit" from its keyboard handler.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      public void handle() {
        EditIssue_HtmlTemplateComponent.this.submit();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        EditIssue_HtmlTemplateComponent.this.cancel();
      }
    });
    // Routes to showConfirmationDialog, the only path that can ask before closing.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showConfirmationDialog")) {
      public void handle() {
        EditIssue_HtmlTemplateComponent.this.showConfirmationDialog();
      }
    });
  }

  /**
   * The template URL starts hidden, matching the input that renderTemplate writes with an empty
   * value.
   */
  protected void initTemplateProperties() {
    this.showUrlForIssueTemplate = false;
  }

  /**
   * Fills in defaults for the optional boolean parameters so the render code, which unboxes them
   * with casts to Boolean, sees false rather than null. The listener is then created and attached;
   * createListener must run before startListener, or a null listener would be registered.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("isNew") == null) {
      getTemplateParameters().put("isNew", false);
    }
    if (getTemplateParameters().get("focusDescription") == null) {
      getTemplateParameters().put("focusDescription", false);
    }
    if (getTemplateParameters().get("visibleByDefault") == null) {
      getTemplateParameters().put("visibleByDefault", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
    // Runs once the "issue" parameter is present, because createListener reads the issue's draft
    // state to pick the listener type.
    this.listener = createListener();
    startListener();
  }

  /**
   * Detaches the listener first so this component receives no more events for the issue, then
   * deletes the issue entity when it still exists and its "tmp" property is true. The finally
   * block makes sure the base class cleanup runs even if the removal throws.
   */
  @Override
  protected void onDestroy() {
    try {
      stopListener();
      if (!(EntityOperations.isRemoved(((Entity) getTemplateParameters().get("issue")))) && (Boolean) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("issue")), "tmp", Boolean.class, null)) {
        EntityOperations.remove(((Entity) getTemplateParameters().get("issue")));
      }
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the whole form: an outer container, the editing block with its children, the close
   * dialog, a footer with the template-URL control and buttons, and a script block. Each child is
   * reused from the previous render when one exists under its ref name; otherwise it is created.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueEditContainer")});
    // The refresh element id is set before the hidden check, so partial refreshes target the outer
    // container even when it is rendered hidden.
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true nothing more is written for this render.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueEditContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueEditContainer")})));
    builderContext.append("\"");
    builderContext.append(" class=\"edit-content ");
    // The optional "cssClass" parameter is appended after "edit-content "; when absent an empty
    // string keeps the attribute well formed.
    builderContext.append(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : ""));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // The class list depends on allowRegularUiUpdate, isNew and fsi. With
    // allowRegularUiUpdate=false, isNew=false and fsi=false it becomes "edit-content_regular
    // regular_highlight issueContainer__fsi"; with fsi=true the last class is dropped unless isNew
    // is true; with allowRegularUiUpdate=true it is " edit-content__block  ".
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("edit-content_regular");
    }
    builderContext.append(" ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("edit-content__block");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("regular_highlight");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isNew")) || !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")))) {
      builderContext.append("issueContainer__fsi");
    }
    builderContext.append("\" iid=\"");
    // The iid attribute carries the issue as converted to a string by the type converter,
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueEditContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueEditContent")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "eit" child gets the issue, the onChange callback that keeps the preview and
    // similar-issue search in step with typing, and pass-through values for focusDescription,
    // allowRegularUiUpdate and refreshDraftMessage.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("onChange", ((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSummaryOrDescriptionChange());
    childTemplateParameters.put("focusDescription", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("focusDescription"));
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters.put("refreshDraftMessage", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage"));
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // The reuse-or-create pattern repeated for every child: an old child of the same name keeps
    // its state and only gets the new parameters, a missing one is created with this component as
    // parent, and with no current component a detached instance is built; each child is then
    // registered by template name and rendered in place.
    if (currentTemplateComponent != null) {
      String childTemplateName = "eit";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditIssueText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new EditIssueText_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("eit");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The similar-issue panel ("sip") exists only for drafts, which is why
    // onSummaryOrDescriptionChange and updateEditIssueTextAndPreview check it for null before use.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("initialSample", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "sip";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new SimilarIssuePanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new SimilarIssuePanel_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("sip");
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent4 != null) {
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The preview child ("ip") receives the issue's stored summary and description at render time;
    // later changes reach it through refresh calls rather than a re-render.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters1.put("description", PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"));
    childTemplateParameters1.put("summary", PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null));
    childTemplateParameters1.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "ip";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new IssuePreview_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new IssuePreview_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("ip");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The attachments child always gets the full list and an attach button; "attachActions" is
    // passed through from this component's parameters.
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters2.put("fullList", true);
    childTemplateParameters2.put("showAttachButton", true);
    childTemplateParameters2.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
    childTemplateParameters2.put("cssClass", "edit-issue-form__i__attachments");
    childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "atch";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("atch");
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent6 != null) {
      currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // Only the layout with allowRegularUiUpdate=false has this middle block with votes, the import
    // link and visibility; with it true, visibility is rendered in the footer instead, both under
    // the ref name "iv", so at most one of the two is built per render.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"fsi-mid\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Votes are shown only for issues that are no longer drafts.
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
        childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent7 != null) {
          String childTemplateName = "v";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 == null) {
            childTemplateComponent3 = new Votes_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters3);
          } else {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          }
        } else {
          childTemplateComponent3 = new Votes_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
        }
        childTemplateComponent3.setRefName("v");
        TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent9 != null) {
          currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      }
      // When "jiraId" is non-empty, writes a link to the imported issue labeled by getFirstId,
      // plus links to its change-history and comment tab pages, all URLs HTML-escaped.
      if (isNotEmpty((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "jiraId", String.class, null))) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"import-info\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Jira <a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getFirstId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("</a> (<a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">history</a>, <a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssue.comments", builderContext, new Object[]{});
        builderContext.append("</a>)");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      // Guests get no visibility control in this block, matching the isGuest check in the footer
      // and in doBuildComponentTree.
      if (!(isGuest)) {
        Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
        childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent8 != null) {
          String childTemplateName = "iv";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 == null) {
            childTemplateComponent3 = new Visibility_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters3);
          } else {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          }
        } else {
          childTemplateComponent3 = new Visibility_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
        }
        childTemplateComponent3.setRefName("iv");
        TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent10 != null) {
          currentTemplateComponent10.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The close-confirmation dialog ("cd") is always present; it gets the localized confirmation
    // text, the confirmClose callback that stores the user's choice and closes, and the
    // returnFocus callback that puts focus back on the summary field.
    Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
    childTemplateParameters3.put("textConfirmation", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Close_edit_issue_form", new Object[]{builderContext}));
    childTemplateParameters3.put("confirmClose", ((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).confirmClose());
    childTemplateParameters3.put("returnFocus", ((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).returnFocus());
    TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent12 != null) {
      String childTemplateName = "cd";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new ConfirmCloseDialog_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new ConfirmCloseDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("cd");
    TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent11 != null) {
      currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    new AbstractWrapper(childTemplateComponent3) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.appendIndent();
    // Footer classes: "ring-form__footer " with allowRegularUiUpdate true, " buttons" with it
    // false.
    builderContext.append("<div class=\"");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("ring-form__footer");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("buttons");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"generate-template ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("generate-template_r");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This link's click is wired to the template-URL toggle handler registered in
    // initEventHandlers.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("chageIssueTemplateURLVisibility"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("chageIssueTemplateURLVisibility")})));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssue.Generate_issue_template_url", builderContext, new Object[]{});
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A read-only text input registered with an empty initial value; the toggle handler fills it
    // by script, not by re-render.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("urlForIssueTemplate"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("urlForIssueTemplate"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("urlForIssueTemplate")})));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input generate-template__url\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("urlForIssueTemplate"), true, new Object[]{}), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Visibility control in the footer for the layout with allowRegularUiUpdate=true, again
    // skipped for guests.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(isGuest)) {
      Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
      childTemplateParameters4.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters4.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      childTemplateParameters4.put("cssClass", "edit-issue-form__i__visibility");
      final TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent13;
      if (currentTemplateComponent13 != null) {
        String childTemplateName = "iv";
        childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent13 == null) {
          childTemplateComponent13 = new Visibility_HtmlTemplateComponent(currentTemplateComponent13, childTemplateName, childTemplateParameters4);
        } else {
          childTemplateComponent13.setTemplateParameters(childTemplateParameters4);
        }
      } else {
        childTemplateComponent13 = new Visibility_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
      }
      childTemplateComponent13.setRefName("iv");
      TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent14 != null) {
        currentTemplateComponent14.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent13, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The submit button's id is derived from both its input name and the issue, and its title
    // shows the presentation of the "SubmitIssueEdit" keystroke; the label comes from
    // getSubmitLabel.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("ring-btn");
    }
    builderContext.append(" ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("ring-btn_blue");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("submit-btn");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSubmitLabel());
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // No cancel button is written when "visibleByDefault" is true; the button's label comes from
    // getCloseLabel and its title shows the "CancelEdit" keystroke.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault"))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CancelEdit").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ");
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("ring-btn");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCloseLabel());
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // begin js events 
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script emitted into the page's script block: PropertySelector is initialized with the "ivp"
    // parameter for this issue, the container element's id and three callbacks. The first and
    // second focus the description field and the submit button after a 100 ms delay; the third
    // handles key events.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.PropertySelector.getInstance().init(\"");
    builderContext.append(ParameterUtil.getParameterString("ivp", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")}));
    builderContext.append("\", cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueEditContainer"))));
    builderContext.append("\", []).id, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    // The description widget belongs to the "eit" child, so that child must already be registered
    // for this lookup to resolve.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "description"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 100);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submitButton"))));
    builderContext.append("\", [\"");
    // The submit button widget is found with the issue's string form as its argument, matching the
    // issue that renderTemplate put into the button's id.
    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"]).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 100);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // When the key event matches the "SubmitIssueEdit" shortcut, the script calls
    // "methodCall_submit" with preventDoubleSubmit and returns false; other keys fall through with
    // no return value.
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"SubmitIssueEdit\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_submit")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // end js events 
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup, using the same ref names,
   * parameters and conditions (draft state, allowRegularUiUpdate, isGuest), so a child added or
   * gated in one method must be added or gated the same way in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("onChange", ((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSummaryOrDescriptionChange());
    childTemplateParameters.put("focusDescription", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("focusDescription"));
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters.put("refreshDraftMessage", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage"));
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "eit";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Unlike renderTemplate, a reused or new child is registered right here inside the branch,
      // and a detached child uses the single-argument constructor.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.inplaceIssueEdit.EditIssueText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new jetbrains.charisma.smartui.inplaceIssueEdit.EditIssueText_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Mirrors the draft-only "sip" panel in renderTemplate.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("initialSample", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "sip";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new SimilarIssuePanel_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new SimilarIssuePanel_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters1.put("description", PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"));
    childTemplateParameters1.put("summary", PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null));
    childTemplateParameters1.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "ip";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new IssuePreview_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new IssuePreview_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters2.put("fullList", true);
    childTemplateParameters2.put("showAttachButton", true);
    childTemplateParameters2.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
    childTemplateParameters2.put("cssClass", "edit-issue-form__i__attachments");
    childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "atch";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    // Mirrors the middle block of the layout with allowRegularUiUpdate=false: votes for non-drafts
    // and visibility for users who are not guests.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
        childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent3 != null) {
          String childTemplateName = "v";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 != null) {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          } else {
            childTemplateComponent3 = new Votes_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
          }
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        } else {
          childTemplateComponent3 = new Votes_HtmlTemplateComponent(childTemplateParameters3);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      }
      if (!(isGuest)) {
        Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
        childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent3 != null) {
          String childTemplateName = "iv";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 != null) {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          } else {
            childTemplateComponent3 = new Visibility_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
          }
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        } else {
          childTemplateComponent3 = new Visibility_HtmlTemplateComponent(childTemplateParameters3);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      }
    }
    Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
    childTemplateParameters3.put("textConfirmation", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Close_edit_issue_form", new Object[]{builderContext}));
    childTemplateParameters3.put("confirmClose", ((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).confirmClose());
    childTemplateParameters3.put("returnFocus", ((EditIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).returnFocus());
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "cd";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new ConfirmCloseDialog_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new ConfirmCloseDialog_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    // Mirrors the footer visibility control for the layout with allowRegularUiUpdate=true.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") && !(isGuest)) {
      Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
      childTemplateParameters4.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters4.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      childTemplateParameters4.put("cssClass", "edit-issue-form__i__visibility");
      final TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent16;
      if (currentTemplateComponent16 != null) {
        String childTemplateName = "iv";
        childTemplateComponent16 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent16 != null) {
          childTemplateComponent16.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent16 = new jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters4);
        }
        currentTemplateComponent16.addChildTemplateComponent(childTemplateComponent16.getTemplateName(), childTemplateComponent16);
      } else {
        childTemplateComponent16 = new jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent(childTemplateParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent16, builderContext);
    }
  }

  /**
   * Detaches the listener before writing, because updatedSync reacts only to updates by the
   * logged-in user, so this submit's own changes would otherwise trigger refreshes. The text child
   * applies its edits, "onEditFinish" gets true, the session is flushed and the text child is
   * disposed. Any RuntimeException reattaches the listener and is rethrown, leaving the form live.
   */
  public void submit() {
    try {
      stopListener();
      ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).applyChangesToIssue();
      ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onEditFinish")).invoke(true);
      DnqUtils.getCurrentTransientSession().flush();
      ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).dispose();
    } catch (RuntimeException e) {
      startListener();
      throw e;
    }
  }

  /**
   * Registers the listener for the current "issue" entity with the global multiplexer;
   * stopListener must remove it from the same entity.
   */
  private void startListener() {
    EventsMultiplexer.getInstance().addListener(((Entity) getTemplateParameters().get("issue")), listener);
  }

  /**
   * isNew selects between the "EditIssue.Create_Issue" and "EditIssue.Submit" messages; onEnter
   * defaults isNew to false, so the unboxing has a value.
   */
  private String getSubmitLabel() {
    return ((Boolean) getTemplateParameters().get("isNew")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Create_Issue", new Object[]{}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Submit", new Object[]{});
  }

  /**
   * isNew true gives the "General.Close" label, otherwise "General.Cancel".
   */
  private String getCloseLabel() {
    return ((Boolean) getTemplateParameters().get("isNew")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Close", new Object[]{}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{});
  }

  /**
   * Removal goes through removeListenerSafe and is skipped while listener is null, so this can run
   * from onDestroy and submit even if onEnter never created it.
   */
  private void stopListener() {
    if (listener != null) {
      EventsMultiplexer.removeListenerSafe(((Entity) getTemplateParameters().get("issue")), listener);
    }
  }

  /**
   * Ends editing without saving by invoking the required "onEditFinish" callback with false.
   */
  public void cancel() {
    ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onEditFinish")).invoke(false);
  }

  /**
   * Callback handed to the "eit" child: on each summary or description change it refreshes the
   * preview with the new text if the preview child exists, and asks the similar-issue panel,
   * present only for drafts, to search again for this issue.
   */
  private _FunctionTypes._void_P2_E0<? super String, ? super String> onSummaryOrDescriptionChange() {
    return new _FunctionTypes._void_P2_E0<String, String>() {
      public void invoke(String summary, String description) {
        EditIssue_HtmlTemplateComponent.checkAndRefreshPreview(((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip")), summary, description);
        if (((SimilarIssuePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("sip")) != null) {
          ((SimilarIssuePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("sip")).requestSearch(((Entity) getTemplateParameters().get("issue")));
        }
      }
    };
  }

  /**
   * Reloads the editor text from the issue, then refreshes the preview from the issue's stored
   * summary and description, so both show the same stored values; a missing preview or
   * similar-issue panel is skipped.
   */
  private void updateEditIssueTextAndPreview() {
    ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).reloadAndUpdate();
    if (((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")) != null) {
      ((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")).refresh(((String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("issue")), "summary", String.class, null)), PrimitiveAssociationSemantics.getBlobAsString(((Entity) getTemplateParameters().get("issue")), "description"));
    }
    if (((SimilarIssuePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sip")) != null) {
      ((SimilarIssuePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sip")).requestSearch(((Entity) getTemplateParameters().get("issue")));
    }
  }

  /**
   * Picks the listener type: a DraftListener when the issue is a draft and the multiple-drafts
   * feature flag is on, otherwise a plain EntityAdapter. Both capture the user who is current when
   * the listener is created, that is, during onEnter.
   */
  private IEntityListener createListener() {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) getTemplateParameters().get("issue"))) && ((MultipleDraftsFeatureFlag) ServiceLocator.getBean("multipleDraftsFeatureFlag")).isEnabled()) {
      return new DraftListener() {
        private Entity loggedInUser = CurrentUserResidence.getResident();

        // When a new issue is created from the draft, its string form is passed to the
        // "onDraftUpdated" callback.
        @Override
        public void issueCreated(Entity newIssue) {
          ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onDraftUpdated")).invoke(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(newIssue));
        }

        @Override
        public void updatedSync(Entity old, Entity current) {
          // Forwards an update only when the listener's windowId equals the current window id,
          // with two nulls counting as equal; other windows editing the same draft are ignored.
          if (EditIssue_HtmlTemplateComponent.equalsNullSafe(windowId, BaseApplication.getCurrentWindowId())) {
            EditIssue_HtmlTemplateComponent.this.updatedSync(old, current, loggedInUser);
          }
        }
      };
    } else {
      return new EntityAdapter<Entity>() {
        private Entity loggedInUser = CurrentUserResidence.getResident();

        @Override
        public void updatedSync(Entity old, Entity current) {
          EditIssue_HtmlTemplateComponent.this.updatedSync(old, current, loggedInUser);
        }
      };
    }
  }

  /**
   * Acts only on updates whose "updatedBy" is the captured user. A property change refreshes the
   * properties with false and the preview from stored values; for a draft whose stored text
   * differs from the editor's, the editor, preview and similar-issue search are refreshed too.
   */
  private void updatedSync(Entity old, Entity current, Entity loggedInUser) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(current, "updatedBy"), loggedInUser))) {
      return;
    }
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(loggedInUser, old)) {
      ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("refreshProperties")).invoke(false);
      // checkAndGetPreview is given this component, which is never null here, so it returns the
      // "ip" child.
      checkAndGetPreview(this).refresh(((String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("issue")), "summary", String.class, null)), PrimitiveAssociationSemantics.getBlobAsString(((Entity) getTemplateParameters().get("issue")), "description"));
    }
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) getTemplateParameters().get("issue"))) && isUpdateEditIssueTextRequired()) {
      updateEditIssueTextAndPreview();
    }
  }

  /**
   * Reports whether the editor text in "eit" no longer matches the stored issue: summaries are
   * compared exactly, while descriptions are compared after every carriage return is removed. For
   * example, stored "a\r\nb" and editor "a\nb" both become "a\nb" and count as unchanged.
   */
  private boolean isUpdateEditIssueTextRequired() {
    Tuples._2<String, String> summaryAndDescription = ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).get();
    if (log.isDebugEnabled()) {
      log.debug("isUpdateEditIssueTextRequired [" + (String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("issue")), "summary", String.class, null) + "] [" + summaryAndDescription._0() + "]");
    }
    return notEqualsNullSafe(PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("issue")), "summary", String.class, null), summaryAndDescription._0()) || notEqualsNullSafeAlt(fixNewLines(PrimitiveAssociationSemantics.getBlobAsString(((Entity) getTemplateParameters().get("issue")), "description")), fixNewLines(summaryAndDescription._1()));
  }

  /**
   * Strips every '\r'; null and the empty string are returned unchanged.
   */
  private String fixNewLines(String s) {
    return (s != null && s.length() > 0 ? s.replace("\r", "") : s);
  }

  /**
   * Callback for the close dialog: saves the "do not show again" choice to the current user's
   * profile in a new transaction, mirrors it into noCloseConfirm so this form uses it at once,
   * then closes the form through cancel().
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> confirmClose() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(final Boolean doNotShowConfirmation) {
        // _Txn.runNew runs the profile write in its own transaction, separate from whatever
        // session holds the issue edits.
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "doNotShowCloseEditIssueFormConfirm", doNotShowConfirmation, Boolean.class);
          }
        });
        noCloseConfirm = doNotShowConfirmation;
        cancel();
      }
    };
  }

  /**
   * Closes at once when the user opted out of confirmation or the text child reports no summary or
   * description change; otherwise shows the "cd" dialog for the current user.
   */
  private void showConfirmationDialog() {
    Entity user = CurrentUserResidence.getResident();
    if (noCloseConfirm || !(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).summaryOrDescriptionHasChange())) {
      this.cancel();
    } else {
      ((ConfirmCloseDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cd")).show(user, noCloseConfirm, true);
    }
  }

  /**
   * Callback for the close dialog that sends script focusing the summary widget of the "eit"
   * child.
   */
  private _FunctionTypes._void_P0_E0 returnFocus() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "summary"))));
            builderContext.append("\", [])).focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditIssue_HtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Refreshes the preview only when one is given, so callers can pass a missing "ip" child.
   */
  private static void checkAndRefreshPreview(IssuePreview_HtmlTemplateComponent checkedDotOperand, String summary, String description) {
    if (null != checkedDotOperand) {
      checkedDotOperand.refresh(summary, description);
    }
  }

  /**
   * Returns the "ip" child of the given component, or null when the component is null.
   */
  private static IssuePreview_HtmlTemplateComponent checkAndGetPreview(EditIssue_HtmlTemplateComponent checkedDotOperand) {
    if (null != checkedDotOperand) {
      return (IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(checkedDotOperand).get("ip");
    }
    return null;
  }

  /**
   * Trims surrounding whitespace, passing null through; used for the description in the template
   * URL.
   */
  public static String trimNullable(String value) {
    return (value == null ? null : value.trim());
  }

  /**
   * Same trimming as trimNullable, applied to the summary in the template URL.
   */
  public static String trimNullableAlt(String value) {
    return (value == null ? null : value.trim());
  }

  /**
   * True only for a non-null string of length at least one; whitespace-only strings count as not
   * empty.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Null equals only null; otherwise the first argument's equals decides.
   */
  private static boolean equalsNullSafe(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Negation of the null-aware equality: null differs from anything that is not null.
   */
  private static boolean notEqualsNullSafe(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  /**
   * Same rule as notEqualsNullSafe, used for the description comparison in
   * isUpdateEditIssueTextRequired.
   */
  private static boolean notEqualsNullSafeAlt(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }
}
