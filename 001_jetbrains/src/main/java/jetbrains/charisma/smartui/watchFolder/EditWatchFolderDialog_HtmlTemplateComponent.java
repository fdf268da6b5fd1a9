/*
 * Shows and handles a dialog for creating a saved search or editing an existing tag or saved
 * search, then stores the user's choices. Callers open it with saveSearch (a new search from a
 * folder and a query) or showDlg (an existing entity). Both go through doShowDlg, which records
 * watchFolder and owner and queues refresh, load and show scripts for the browser. renderTemplate
 * reads that state to decide which fields appear, gated by isAccessible, and registers each
 * input's starting value. Button events go to save, delete or cancel; save checks for name clashes
 * and passes on to doSave, which writes the inputs, flushes the session, hides the dialog and
 * calls the onSaveOrDelete template parameter.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.colorPicker.IndexedColorPicker_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.user.profile.FilterAndNotificationsUserTab;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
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
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps the dialog's state in instance fields. The entry points set them, and rendering, the event
 * handlers and save read them later.
 */
public class EditWatchFolderDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Owner of the edited entity, or the current user when a new search is being created. doShowDlg
   * sets it; save uses it to look up the owner's saved searches and tags when checking for a name
   * clash.
   */
  private Entity owner;
  /**
   * Entity being edited. Null means a new saved search will be created from newWatchFolderContext
   * and newWatchFolderQuery. Most branches in rendering, access checks and saving depend on
   * whether it is null, an IssueTag or a SavedQuery.
   */
  private Entity watchFolder;
  /**
   * Folder a new search is based on. It is read only while watchFolder is null: for the id bound
   * to the search field's REST helper, and as the context given to SearchRequest.save.
   */
  private Entity newWatchFolderContext;
  /**
   * Query text that fills the search field for a new search. save also passes it when creating the
   * SavedQuery, before the posted query overwrites it.
   */
  private String newWatchFolderQuery;

  /**
   * Localized placeholder shown in the two group combo boxes when no group is chosen and the
   * viewer owns the entity or is creating it. Loaded in onEnter.
   */
  private String meOnly;
  /**
   * Localized placeholder for the group combo boxes when the viewer is not the owner of the edited
   * entity. Loaded in onEnter next to meOnly.
   */
  private String ownerOnly;

  /**
   * The constructors only forward to TemplateComponent, passing null for the controller or parent
   * where it is not given.
   */
  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no template name use the fixed name EditWatchFolderDialog.
   */
  public EditWatchFolderDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditWatchFolderDialog", templateParameters);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent() {
    super(null, null, "EditWatchFolderDialog");
  }

  /**
   * Connects browser events to server code: a click in the colour picker, a click on Save, the
   * Load events of the two group combo boxes, and the cancel, save and delete method calls that
   * client scripts trigger by event path.
   */
  protected void initEventHandlers() {
    // Listens to the color widget of child ts, the colour picker that is attached only for
    // explicit tags the user may update. The handler reaches the tag through tag(), so it expects
    // watchFolder to be an IssueTag.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ts").getWidget("color").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Remove color
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The name input is found by its widget id. JsStringUtil.stringLiteral escapes the id
            // before it goes into the JavaScript string.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
            builderContext.append("\", [])).removeClass(\"");
            // Reads the tag's CSS class while this script is built. ContentBuilder.toString runs
            // the closure right away, so this yields the class in force before the cssClass update
            // below.
            builderContext.append(JsStringUtil.stringLiteral(DnqUtils.<IssueTagImpl>getPersistentClassInstance(tag(), "IssueTag").getCssClass(tag())));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
        // Stores event parameter 0, read as an int, as the tag's cssClass. Because this runs
        // between the two scripts, the first script removes the old class and the second adds the
        // new one. Swapping the order would remove the class just added.
        PrimitiveAssociationSemantics.set(tag(), "cssClass", (Comparable)HtmlComponentUtil.getParameter(0, int.class), Integer.class);
        // Add color
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
            builderContext.append("\", [])).addClass(\"");
            builderContext.append(JsStringUtil.stringLiteral(DnqUtils.<IssueTagImpl>getPersistentClassInstance(tag(), "IssueTag").getCssClass(tag())));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
      }
    }));
    // A plain click on Save always passes overwrite=false. An existing saved search with the same
    // name is overwritten only through the methodCall_save event sent by save's confirmation
    // script.
    addEventHandler(new TemplateEventHandler(this.getWidget("saveWatchFolder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save(false);
      }
    }));
    // Each combo box asks for its list with a Load event. The reply is a script from the matching
    // data method that passes the list of groups to the widget. The event's prefix and skip values
    // are handed through.
    addEventHandler(new TemplateEventHandler(this.getWidget("visibleForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String dt = getvisibleForGroupData(
          (String)ControllerOperations.getEventParameter("prefix", String.class),
          (Integer)ControllerOperations.getEventParameter("skip", Integer.class)
        );
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(dt));
      }
    }));
    // Same as the visibility combo box, but it fills the updateableForGroup widget using
    // getupdateableForGroupData.
    addEventHandler(new TemplateEventHandler(this.getWidget("updateableForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String dt = getupdateableForGroupData(
          (String)ControllerOperations.getEventParameter("prefix", String.class),
          (Integer)ControllerOperations.getEventParameter("skip", Integer.class)
        );
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(dt));
      }
    }));



    // These handlers are found by event path rather than by widget. Scripts call them through
    // Webr.Event.callMethod, as save's confirmation script does for methodCall_save.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        // The Boolean event parameter is unboxed into save's boolean argument, so this event must
        // carry __param__overwrite.
        save((Boolean)ControllerOperations.getEventParameter("__param__overwrite", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete();
      }
    });
  }

  /**
   * Sets allowRegularUiUpdate to false only if the caller left it unset, and caches the two
   * localized placeholder strings that renderTemplate and the group data methods use.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    meOnly = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.me_only");
    ownerOnly = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.owner_only");
  }

  /**
   * Writes the dialog's HTML: a tools bar with focus and close links, a title from getDialogTitle,
   * a centre area whose fields depend on watchFolder's type and on isAccessible, a colour picker
   * for editable tags, and a bottom bar with Delete, Save and Cancel. Each input registers its
   * starting value together with its posted parameter through registerInputValue.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An id parameter can override the element id. The result becomes the refresh target, and
    // tryRenderHidden may end the rendering at that point.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWatchFolderDlg"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editWatchFolderDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWatchFolderDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel ");
    // The watchFolderDlg class is added for tags only. The same type test adds floatLeft to the
    // field wrapper below.
    if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
      builderContext.append("watchFolderDlg");
    }
    builderContext.append(" jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditWatchFolderDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditWatchFolderDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The title comes from the current component cast to this class. getDialogTitle chooses by
    // null, tag or saved search.
    builderContext.append(HtmlStringUtil.html(((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDialogTitle()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
      builderContext.append("floatLeft");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Editable fields are shown when creating (watchFolder null) or when the folder is explicit.
    // For other folders the centre area holds at most the notifications link. When watchFolder is
    // null the first operand short-circuits, so isExplicit is never called with null.
    if (EntityOperations.equals(watchFolder, null) || DnqUtils.<IssueFolderImpl>getPersistentClassInstance(watchFolder, "IssueFolder").isExplicit(watchFolder)) {
      // The name field, the query field and the pin checkbox need UPDATE or CREATE. With no
      // entity, isAccessible grants UPDATE without condition, so a user creating a search always
      // sees them.
      if (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.UPDATE) || ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.CREATE)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderNameLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderNameLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName")));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditWatchFolderDialog.Name", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderName"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(100));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input ");
        // Owners of a tag see the name input styled with the tag's colour class; other viewers and
        // non-tags get no extra class. The && short-circuits, so isOwner runs only for tags.
        builderContext.append((DnqUtils._instanceOf(watchFolder, "IssueTag") && DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").isOwner(watchFolder) ? DnqUtils.<IssueTagImpl>getPersistentClassInstance(DnqUtils.<Entity>cast(watchFolder, "IssueTag"), "IssueTag").getCssClass(DnqUtils.<Entity>cast(watchFolder, "IssueTag")) : ""));
        builderContext.append("\"");
        builderContext.append(" type=\"text\" value=\"");
        // A new search starts with an empty name. An existing entity starts with its stored name,
        // or IssueFolderImpl.getNullName() when the name is unset.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(watchFolder, null) ? "" : PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName())), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The query field exists only for a new search or a saved search; tags have no query to
        // edit.
        if (EntityOperations.equals(watchFolder, null) || DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchFieldLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchFieldLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField")));
          builderContext.append("\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditWatchFolderDialog.Query", builderContext);
          builderContext.append("</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchField"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
          builderContext.append("\"");
          builderContext.append(" tabindex=\"");
          builderContext.append(HtmlStringUtil.html(101));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input input-text command-query\"");
          builderContext.append(" type=\"text\" value=\"");
          // A new search is prefilled with the query handed to saveSearch. An existing saved
          // search shows its stored query, with null as the default.
          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(watchFolder, null) ? newWatchFolderQuery : PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(watchFolder, "SavedQuery"), "query", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"), true), false)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          // These scripts go into the JavaScript content block, not inline HTML. They bind the
          // search field to a REST helper keyed by a folder id, call underline on it after a 100
          // ms timeout, and attach a change watcher with a 200 ms delay.
          builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
          builderContext.appendIndent();
          builderContext.append("charisma.RestMethods.bind(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", []), new charisma.RestMethods(\"");
          // A new search uses the plain folder id of its context folder; an existing entity uses
          // its fully qualified folder id.
          builderContext.append(JsStringUtil.stringLiteral((EntityOperations.equals(watchFolder, null) ? SpecialFolders.getFolderId(newWatchFolderContext) : SpecialFolders.getFqFolderId(watchFolder))));
          builderContext.append("\"));");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.RestMethods.$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", [])).underline(4);");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 100);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", []).attachWatcher(true);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", []).setWatcherDelay(200);");
          builderContext.appendNewLine();
          builderContext.endContentBlock();
        }
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-pair_right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pinnedCheckbox"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(102));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Checked by default for a new search. For an existing entity it shows whether the current
        // user has not unpinned it, unless a posted value takes over.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(watchFolder, null) ? true : DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").isNotUnpinned(CurrentUserResidence.getResident(), watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pinnedCheckboxLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckboxLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditWatchFolderDialog.Always_show_in_sidebar", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // The sharing controls need SHARE. For a new search that means the current user's
      // SHARE_WATCH_FOLDER permission, as decided in isAccessible.
      if (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.SHARE)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
        builderContext.append(" style=\"position: relative;z-index: 1\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibleForGroupLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroupLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup")));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditWatchFolderDialog.Visible_for_group", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // The visibility group starts from the folder's share group, or null for a new search, and
        // is registered with the posted value of the same input. Null means no group and shows a
        // placeholder.
        final Entity visibleGroup = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(watchFolder, null) ? null : DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").getShareGroup(watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibleForGroup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"))));
        builderContext.append("\"");
        // The chosen group's id appears twice, in _valueId on the wrapper and in valueId on the
        // input. Both are converted by TypeConverterUtil, so a null group gives the same text in
        // each.
        builderContext.append(" class=\"combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(visibleGroup)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input tabindex=\"");
        builderContext.append(HtmlStringUtil.html(103));
        builderContext.append("\" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // The empty class marks the input when it shows placeholder text instead of a group name.
        if (EntityOperations.equals(visibleGroup, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // When no group is set, the text is meOnly if creating or if the viewer owns the folder,
        // and ownerOnly otherwise. When a group is set, its name is shown, falling back to the
        // localized all-users group name when the name is unset.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(visibleGroup, null) ? (EntityOperations.equals(watchFolder, null) || DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").isOwner(watchFolder) ? meOnly : ownerOnly) : (new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity g) {
            return PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }).invoke(visibleGroup))));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(visibleGroup)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The arrow link finishes the combo box markup; the group list itself arrives later
        // through the Load event handled in initEventHandlers.
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateableForGroupLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroupLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup")));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditWatchFolderDialog.Updatable_by_group", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // Same pattern as the visibility combo box, but it starts from the folder's update share
        // group, the group allowed to edit it.
        final Entity updateableGroup = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(watchFolder, null) ? null : DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").getUpdateShareGroup(watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateableForGroup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"))));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(updateableGroup)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input tabindex=\"");
        builderContext.append(HtmlStringUtil.html(104));
        builderContext.append("\" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        if (EntityOperations.equals(updateableGroup, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // The placeholder rule matches the visibility box: meOnly for creators and owners,
        // ownerOnly for other viewers.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(updateableGroup, null) ? (EntityOperations.equals(watchFolder, null) || DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").isOwner(watchFolder) ? meOnly : ownerOnly) : (new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity g) {
            return PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }).invoke(updateableGroup))));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(updateableGroup)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

      // Auto-untag on resolve is offered only for tags, and only to users with SHARE or UPDATE on
      // the tag.
      if (DnqUtils._instanceOf(watchFolder, "IssueTag") && (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.SHARE) || ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.UPDATE))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-pair_right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uncheckOnResolve"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(105));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The checkbox reflects the tag owner's watch rule, not the current user's: isWatched is
        // asked about getOwner for RuleType.UNTAG_ON_RESOLVE. doSave writes back to that same
        // owner rule.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").isWatched(DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").getOwner(watchFolder), RuleType.UNTAG_ON_RESOLVE, watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uncheckOnResolveLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolveLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve")));
        builderContext.append("\">");
        // The label text is the rule type's own name, HTML-escaped, not a localizer key.
        builderContext.append(HtmlStringUtil.html(RuleType.UNTAG_ON_RESOLVE.getName()));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The link to the user's filters and notifications tab appears whenever the current user's
    // profile is readable, for any folder type, explicit or not, and also when creating.
    if (DnqUtils.<UserProfileImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(CurrentUserResidence.getResident(), "profile"), "UserProfile").isAccessible(Operation.READ, AssociationSemantics.<Entity>getToOne(CurrentUserResidence.getResident(), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label></label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(106));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The URL points to the User template's userLogin page with a tabId query parameter. The
      // parameter holds the filters-and-notifications tab id, converted through the
      // typeConvertManager bean.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("tabId", ((FilterAndNotificationsUserTab)ServiceLocator.getBean("filtersAndNotificationsUserTab")).getId(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditWatchFolderDialog.Setup_notifications", builderContext);
      builderContext.append("</a>");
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
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Adds colour picker child ts for explicit tags the user may update. doBuildComponentTree
    // tests the same condition, so both must change together, or the child would be built but not
    // rendered, or rendered but not built.
    if (DnqUtils._instanceOf(watchFolder, "IssueTag") && DnqUtils.<IssueFolderImpl>getPersistentClassInstance(watchFolder, "IssueFolder").isFolderAccessible(Operation.UPDATE, watchFolder) && DnqUtils.<IssueFolderImpl>getPersistentClassInstance(watchFolder, "IssueFolder").isExplicit(watchFolder)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
    
      // The picker gets a sample letter, the current colour index (null when the tag has none),
      // the index-to-class getter and a container CSS class.
      childTemplateParameters.put("sampleLetter", "a");
      childTemplateParameters.put("current", PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(watchFolder, "IssueTag"), "cssClass", Integer.class, null));
      childTemplateParameters.put("getter", ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueTagClassGetter());
      childTemplateParameters.put("cssClass", "watchFolderDlg__picker");


      TemplateComponent childTemplateComponent;
      if (null != builderContext.getCurrentTemplateComponent()) {
        // Reuses the child from the previous build when one exists and only replaces its
        // parameters; otherwise a new picker is created under this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent("ts");
        if (null == childTemplateComponent) {
          childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), "ts", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the picker is created unattached, with no controller, parent
        // or name.
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ts");
      if (null != builderContext.getCurrentTemplateComponent()) {
        builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Delete appears only for an existing explicit folder that the user may delete and that
    // SpecialFolders does not mark as hidden. The last test reads watchFolder through the current
    // component cast to this class.
    if (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.DELETE) && !EntityOperations.equals(watchFolder, null) && DnqUtils.<IssueFolderImpl>getPersistentClassInstance(watchFolder, "IssueFolder").isExplicit(watchFolder) && !(SpecialFolders.isHidden(((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).watchFolder))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteWatchFolder"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The folder name, converted by typeConvertManager, goes in attribute p0 and is also passed
      // to checkId as an extra argument.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).watchFolder, "name", String.class, IssueFolderImpl.getNullName()))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteWatchFolder"), PrimitiveAssociationSemantics.get(((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).watchFolder, "name", String.class, IssueFolderImpl.getNullName()))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_danger yt-btn_right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The button text comes from getDeleteLabel, which picks tag or saved-search wording.
      builderContext.append(HtmlStringUtil.html(((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDeleteLabel()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveWatchFolder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveWatchFolder"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    // Save has tabindex 108 and Cancel 107, so tabbing reaches Cancel before Save even though Save
    // comes first in the markup.
    builderContext.append(HtmlStringUtil.html(108));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelWatchFolder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelWatchFolder"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(107));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML, attaching the colour picker child under the
   * same condition renderTemplate uses. Without a current component it uses the picker's
   * parameters-only constructor, and the child is neither named ts nor attached.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (DnqUtils._instanceOf(watchFolder, "IssueTag") && DnqUtils.<IssueFolderImpl>getPersistentClassInstance(watchFolder, "IssueFolder").isFolderAccessible(Operation.UPDATE, watchFolder) && DnqUtils.<IssueFolderImpl>getPersistentClassInstance(watchFolder, "IssueFolder").isExplicit(watchFolder)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
    
      childTemplateParameters.put("sampleLetter", "a");
      childTemplateParameters.put("current", PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(watchFolder, "IssueTag"), "cssClass", Integer.class, null));
      childTemplateParameters.put("getter", ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueTagClassGetter());
      childTemplateParameters.put("cssClass", "watchFolderDlg__picker");

      TemplateComponent childTemplateComponent;
      if (null != builderContext.getCurrentTemplateComponent()) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("ts");
        if (null != childTemplateComponent) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), "ts", childTemplateParameters);
        }
        builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

  }

  /**
   * Casts watchFolder to IssueTag. The colour click handler uses it to read and set the tag's
   * cssClass.
   */
  public Entity tag() {
    return DnqUtils.<Entity>cast(watchFolder, "IssueTag");
  }

  /**
   * Maps a picker index to a CSS class through IssueTagImpl.getCssClass. The colour picker
   * receives it as its getter parameter.
   */
  public _FunctionTypes._return_P1_E0<? extends String, ? super Integer> getIssueTagClassGetter() {
    return new _FunctionTypes._return_P1_E0<String, Integer>() {
      public String invoke(Integer index) {
        return IssueTagImpl.getCssClass(index);
      }
    };
  }



  /**
   * Entry point for saving a new search. It stores the folder and query that rendering and save
   * read, then opens the dialog with no entity, so it renders in create mode.
   */
  public void saveSearch(Entity folder, String query) {
    newWatchFolderContext = folder;
    newWatchFolderQuery = query;
    doShowDlg(null);
  }

  /**
   * Entry point for editing an existing tag or saved search. Passing null behaves like saveSearch
   * but reuses whatever context and query an earlier saveSearch left in the fields.
   */
  public void showDlg(Entity _watchFolder) {
    doShowDlg(_watchFolder);
  }

  /**
   * Sets the state that rendering reads, then queues a refresh and load of this component and a
   * script that shows the dialog. The fields must be set before the refresh so the new HTML
   * reflects the chosen entity.
   */
  private void doShowDlg(Entity _watchFolder) {
    watchFolder = _watchFolder;
    // The owner is used by save's duplicate checks. For a new search it is the current user;
    // otherwise it is the entity's WatchFolder owner.
    owner = EntityOperations.equals(_watchFolder, null) ? CurrentUserResidence.getResident() : DnqUtils.<WatchFolderImpl>getPersistentClassInstance(_watchFolder, "WatchFolder").getOwner(_watchFolder);

    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));

    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editWatchFolderDlg"))));
        builderContext.append("\", []).setVisible(true);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The focus call is guarded because the name input is rendered only when the user may
        // update or create and the folder is explicit or new.
        builderContext.append("if (cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
        builderContext.append("\", [])) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
        builderContext.append("\", []).focus();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Reverts the current transient session before hiding the dialog, so edits made while it was
   * open and not yet flushed, such as a colour set by the picker handler, are not kept.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    hide();
  }

   /**
    * Checks and stores the dialog. For a new search it first creates a SavedQuery through the
    * current user's search request, then applies the posted name, which is blank for hidden
    * special folders. Saved searches are checked against the owner's others by name; tags against
    * the owner's tags. Each rejection path reverts the session.
    */
   public void save(boolean overwrite) {

    // A mutable wrapper, so the anonymous filters below can see the entity even after it is
    // replaced by a newly created one.
    final Wrappers._T<Entity> _watchFolder = new Wrappers._T<Entity>(watchFolder);

    if (EntityOperations.equals(_watchFolder.value, null)) {
      // Creates the saved search with an empty name, the context folder and the initial query. The
      // posted name and query are applied right after.
      _watchFolder.value = (
        DnqUtils.<SearchRequestImpl>getPersistentClassInstance(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "SearchRequest")).save("",
        newWatchFolderContext,
        newWatchFolderQuery,
        SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident())
      );
    }

    // Hidden special folders always get an empty name; for them the name input is ignored.
    if (SpecialFolders.isHidden(_watchFolder.value)) {
      PrimitiveAssociationSemantics.set(_watchFolder.value, "name", "", String.class);
    } else {
      PrimitiveAssociationSemantics.set(_watchFolder.value, "name", (Comparable)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("watchFolderName")).getWidgetId(), String.class), String.class);
    }

    if (DnqUtils._instanceOf(_watchFolder.value, "SavedQuery")) {
      // The posted query is set before the duplicate check, so the revert on the confirmation path
      // also undoes it.
      PrimitiveAssociationSemantics.set(DnqUtils.<Entity>cast(_watchFolder.value, "SavedQuery"), "query", (Comparable)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class), String.class);

      // Finds another saved search of the owner with the same name, leaving out the entity itself
      // so saving it under its current name does not count. Example: renaming search B to A while
      // the owner already has A finds A as the duplicate.
      final Entity duplicate = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(owner), "savedQueries"), "SavedQuery", new PropertyEqual("name", PrimitiveAssociationSemantics.get(_watchFolder.value, "name", String.class, IssueFolderImpl.getNullName())))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity item) {
          return !EntityOperations.equals(item, _watchFolder.value);
        }
      }));
      if (!EntityOperations.equals(duplicate, null)) {
        // First attempt with a clash: the browser is sent a confirm prompt. If the user accepts,
        // it calls methodCall_save with __param__overwrite true, and this method runs again with
        // overwrite set.
        if (!overwrite) {
          final String text = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.A_saved_search_with_this_name_already_exists_Do_you_want_to_overwrite_it");
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"");
              builderContext.append(JsStringUtil.stringLiteral(text));
              builderContext.append("\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_save")));
              builderContext.append("\", {__param__overwrite: true});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
          // Nothing is stored in this request; the new name, the new query and any search just
          // created are reverted until the user confirms.
          DnqUtils.getCurrentTransientSession().revert();
        } else {
          // Overwrite: the existing duplicate is kept and takes the edited search's query, and the
          // entity being edited is passed for removal.
          doSave(duplicate, _watchFolder.value);
        }
      } else {
        // No clash, so the edited or new saved search is stored as it is.
        doSave(_watchFolder.value, null);
      }
    } else if (DnqUtils._instanceOf(_watchFolder.value, "IssueTag")) {
      // Tag names must be unique among the owner's tags; the tag itself is excluded, so keeping
      // its name is allowed.
      if (QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(owner, "tags"), "IssueTag", new PropertyEqual("name", PrimitiveAssociationSemantics.get(_watchFolder.value, "name", String.class, IssueFolderImpl.getNullName())))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity item) {
          return !EntityOperations.equals(item, _watchFolder.value);
        }
      }))) {
        doSave(_watchFolder.value, null);
      } else {
        // A clash puts the localized message next to the name input through a highlight response
        // instead of saving.
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("watchFolderName")),
          HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("watchFolderName")).getWidgetId(),
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Tag_with_this_name_already_exists")
          ));
        DnqUtils.getCurrentTransientSession().revert();
      }
    }
  }

  /**
   * Writes the remaining inputs to toSave and finishes the request. The SavedQuery branch copies
   * toDelete's query and date onto toSave. Then CREATE is checked for new entities and UPDATE for
   * existing ones; pin state, share groups and either the tag rule or the hidden flag are set; and
   * the session is flushed before the dialog is hidden, a message shown and onSaveOrDelete called.
   */
  private void doSave(final Entity toSave, Entity toDelete) {
    final String noAccessRights = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.You_have_no_access_rights_to_save_it");
    if (!EntityOperations.equals(toDelete, null)) {
      if (DnqUtils._instanceOf(toSave, "SavedQuery")) {
        // For the overwrite case toSave is the pre-existing duplicate and toDelete the search the
        // user edited. The edited search's query and date are copied onto the duplicate before the
        // edited one is removed.
        final Entity copySavedQuery = DnqUtils.<Entity>cast(toSave, "SavedQuery");
        final Entity originalSavedQuery = DnqUtils.<Entity>cast(toDelete, "SavedQuery");
        DnqUtils
          .<SavedQueryImpl>getPersistentClassInstance(copySavedQuery, "SavedQuery")
          .setQuery(
            DnqUtils.<SavedQueryImpl>getPersistentClassInstance(originalSavedQuery, "SavedQuery").getQuery(originalSavedQuery),
            PrimitiveAssociationSemantics.<Long>get(originalSavedQuery, "date", null),
            copySavedQuery
          );
      }
      EntityOperations.remove(toDelete);
      // isAccessible reads this field, so it must point at the kept entity before the access
      // checks below run.
      watchFolder = toSave;
    }
    // For a freshly created search the watchFolder field is still null here, so isAccessible maps
    // CREATE to the current user's CREATE_WATCH_FOLDER permission.
    if (EntityOperations.isNew(toSave)) {
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return isAccessible(Operation.CREATE);
        }
      }, noAccessRights);
    } else {
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return isAccessible(Operation.UPDATE);
        }
      }, noAccessRights);
    }

    // Pin state is stored per current user, taken from the pinnedCheckbox input.
    DnqUtils
      .<WatchFolderImpl>getPersistentClassInstance(toSave, "WatchFolder")
      .setPinned(CurrentUserResidence.getResident(), (Boolean)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("pinnedCheckbox")).getWidgetId(), Boolean.class), toSave);
    // Groups are written only when SHARE is allowed, the same condition under which the combo
    // boxes are rendered.
    if (isAccessible(Operation.SHARE)) {
      DnqUtils
        .<WatchFolderImpl>getPersistentClassInstance(toSave, "WatchFolder")
        .setShareGroup((Entity)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("visibleForGroup")).getWidgetId(), Entity.class), toSave);
      DnqUtils
        .<WatchFolderImpl>getPersistentClassInstance(toSave, "WatchFolder")
        .setUpdateShareGroup((Entity)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("updateableForGroup")).getWidgetId(), Entity.class), toSave);
    }

    // For tags, the untag-on-resolve flag goes into the owner's watch rule for this tag, the rule
    // the checkbox was read from when rendered.
    if (DnqUtils._instanceOf(toSave, "IssueTag")) {
      DnqUtils
        .<WatchRuleImpl>getPersistentClassInstance(
          DnqUtils
            .<WatchFolderImpl>getPersistentClassInstance(toSave, "WatchFolder")
            .getWatchRule(
              DnqUtils
                .<WatchFolderImpl>getPersistentClassInstance(toSave, "WatchFolder")
                .getOwner(toSave),
              toSave
            ),
          "WatchRule"
        )
        .set(
          RuleType.UNTAG_ON_RESOLVE,
          (Boolean)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("uncheckOnResolve")).getWidgetId(), Boolean.class),
          DnqUtils
            .<WatchFolderImpl>getPersistentClassInstance(toSave, "WatchFolder")
            .getWatchRule(
              DnqUtils
                .<WatchFolderImpl>getPersistentClassInstance(toSave, "WatchFolder")
                .getOwner(toSave)
              , toSave
            )
        );
    } else {
      // Every non-tag is cast to SavedQuery and has hidden set to false, so a saved search becomes
      // visible once saved.
      PrimitiveAssociationSemantics.set(DnqUtils.<Entity>cast(toSave, "SavedQuery"), "hidden", false, Boolean.class);
    }
    // Changes are flushed first; only then is the dialog hidden, the info message queued and the
    // callback invoked.
    DnqUtils.getCurrentTransientSession().flush();
    hide();

    // Queues the localized changes-saved info message on the page.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Changes_saved")));

    ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onSaveOrDelete")).invoke(toSave);
  }

  /**
   * Requires DELETE, then removes the edited entity, flushes, hides the dialog and clears
   * watchFolder. It shows a tag or saved-search message and passes the removed entity to
   * onSaveOrDelete. The type is read before removal so the right message can still be chosen.
   */
  public void delete() {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return isAccessible(Operation.DELETE);
      }
    }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.You_have_no_access_rights_to_delete_it"));

    // A local copy, so the removed entity can still be handed to the callback after the field is
    // cleared.
    final Entity watchFolder = this.watchFolder;
    final boolean isTag = DnqUtils._instanceOf(watchFolder, "IssueTag");

    EntityOperations.remove(watchFolder);
    DnqUtils.getCurrentTransientSession().flush();
    hide();

    // Clearing the field puts the component back into create mode for any later render.
    this.watchFolder = null;

    if (isTag) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Tag_has_been_deleted")));
    } else {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Saved_search_has_been_deleted")));
    }

    ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onSaveOrDelete")).invoke(watchFolder);
  }

  /**
   * Queues the unload of this component and a setVisible(false) for the outer dialog element.
   * save's doSave, delete and cancel all end with it.
   */
  private void hide() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editWatchFolderDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editWatchFolderDlg")).getWidgetId(), false));
  }

  /**
   * With an entity, access is decided by IssueFolderImpl.isFolderAccessible. Without one
   * (creating): READ and UPDATE are always allowed, SHARE and CREATE follow the current user's
   * SHARE_WATCH_FOLDER and CREATE_WATCH_FOLDER permissions, and any other operation is refused.
   * Example: DELETE with no entity returns false.
   */
  public boolean isAccessible(Operation operation) {
    if (EntityOperations.equals(watchFolder, null)) {
      if (operationEqualsRead(operation, Operation.READ) || operationEqualsUpdate(operation, Operation.UPDATE)) {
        return true;
      }

      if (operationEqualsShare(operation, Operation.SHARE))
        return (DnqUtils
          .<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))
          .hasPermission(Permission.SHARE_WATCH_FOLDER, CurrentUserResidence.getResident());

      if (operationEqualsCreate(operation, Operation.CREATE))
        return (DnqUtils
          .<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))
          .hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident());

      return false;
    }
    return (DnqUtils.<IssueFolderImpl>getPersistentClassInstance(watchFolder, "IssueFolder")).isFolderAccessible(operation, watchFolder);
  }

  /**
   * Names longer than WatchFolderImpl.MAX_LENGHT are cut to that many characters plus "...";
   * shorter names pass unchanged. Example: if the limit were 20, a 25-character name would become
   * its first 20 characters followed by "...".
   */
  private String getWatchFolderName() {
    return PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName()).length()
      > WatchFolderImpl.MAX_LENGHT ? (StringUtils.substring(PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName()), 0, WatchFolderImpl.MAX_LENGHT) + "...") : PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName());
  }

  /**
   * Create mode gets the save-search title; tags and everything else get an edit title with the
   * shortened name as argument {0}.
   */
  private String getDialogTitle() {
    if (EntityOperations.equals(watchFolder, null)) {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Save_search");
    } else if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Edit_{0}_Tag", new Object[]{getWatchFolderName()});
    } else {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Edit_{0}_Saved_Search", new Object[]{getWatchFolderName()});
    }
  }

  /**
   * Tag wording for tags; the saved-search wording for anything else.
   */
  private String getDeleteLabel() {
    return DnqUtils._instanceOf(watchFolder, "IssueTag") ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Delete_tag") : ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Delete_saved_search");
  }

  /**
   * Builds a script that fills the visibility combo box with the groups visible to the current
   * user, in sorted order, after a leading placeholder row. from starts at 0 and to equals the
   * full count, so one reply carries the whole list and the loop stops only when the records run
   * out.
   */
  public String getvisibleForGroupData(String prefix,  Integer skip) {
    Iterable<Entity> records = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(),"User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident());

    final boolean remote = false;

    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The total record count seeds both size and to, so the limit on the loop is never lower than
    // the number of records.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;

        // Placeholder text is ownerOnly when editing a folder the viewer does not own, otherwise
        // meOnly, the same rule renderTemplate uses for the input's text.
        final String emptyValue = !EntityOperations.equals(watchFolder, null) && !DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").isOwner(watchFolder) ? ownerOnly : meOnly;

        // The placeholder row has an empty id and empty: true, and is added only when its text is
        // non-empty. first then records whether the next entry needs a leading comma.
        if ((null != emptyValue) && (emptyValue.length() > 0)) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        // A null group name is shown as the localized all-users group name, matching what
        // renderTemplate puts in the input.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // Writes one object per group with its escaped name and its converted id. Commas appear
        // only between entries, so the array has no trailing comma.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }

          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");

        }
        // If records remain after the limit, size is capped at to. Otherwise size and to become
        // the exact count written and exactSize is set. Example: with 7 groups, count ends at 7
        // and size becomes 0 + 7.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }

        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The finished array is passed to the visibleForGroup widget's update method.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibleForGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);

    return data;
  }

  /**
   * Works like getvisibleForGroupData, over the same sorted groups and placeholder rule, but the
   * resulting script updates the updateableForGroup widget.
   */
  public String getupdateableForGroupData(String prefix,  Integer skip) {
    Iterable<Entity> records = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(),"User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident());

    final boolean remote = false;

    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;

        // Same placeholder choice as the visibility list: ownerOnly for viewers who are not the
        // owner, meOnly for owners and creators.
        final String emptyValue = !EntityOperations.equals(watchFolder, null) && !DnqUtils.<WatchFolderImpl>getPersistentClassInstance(watchFolder, "WatchFolder").isOwner(watchFolder) ? ownerOnly : meOnly;

        if ((null != emptyValue) && (emptyValue.length() > 0)) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // The loop limit to equals the full record count, so every visible group is written in
        // this one reply.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }

          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");

        }
        // As in the visibility list, the size values are set after the loop; the script written
        // here does not include them.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }

        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The array is passed to the updateableForGroup widget, not the visibility one.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "updateableForGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);

    return data;
  }

  /**
   * Equality that tolerates null, used by isAccessible: true when both values are null, otherwise
   * equals on the first value. The four helpers have identical bodies and differ only in name.
   */
  private static boolean operationEqualsRead(Object a,Object b){
    return a != null ? a.equals(b) : a==b;
  }

  private static boolean operationEqualsUpdate(Object a,Object b){
    return a != null ? a.equals(b) : a==b;
  }

  /**
   * The same comparison as the others; isAccessible uses it for the SHARE case.
   */
  private static boolean operationEqualsShare(Object a,Object b){
    return a != null ? a.equals(b) : a==b;
  }

  private static boolean operationEqualsCreate(Object a,Object b){
    return a != null ? a.equals(b) : a==b;
  }
}
