/*
 * Renders the per-folder action menu for a watched issue folder and handles its two click actions.
 * The template parameters "issueFolder", "user", "folderAction" and "readOnlyView" carry all of
 * the component's state. They are read by the rendering code, the permission checks and the event
 * handlers. renderTemplate emits a span holding an edit link and a pin link, each shown only when
 * its permission check passes. The pin click flips the user's pin state and redraws the menu. Both
 * clicks hand the folder to the caller's "folderAction" callback, with a flag that tells the two
 * actions apart.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatchFolderMenu_HtmlTemplateComponent extends TemplateComponent {
  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The two constructors without a name argument fix the template name to "WatchFolderMenu"; the
   * others take it from the caller and may attach the component to a parent or to an action
   * controller.
   */
  public WatchFolderMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFolderMenu", templateParameters);
  }
  public WatchFolderMenu_HtmlTemplateComponent() {
    super(null, null, "WatchFolderMenu");
  }
  protected void initEventHandlers() {
    // Registered against the "pin" widget, whose link renderTemplate emits only when canHideFolder
    // holds; the folder acted on is read from click parameter 0 rather than from the "issueFolder"
    // template parameter.
    addEventHandler(new TemplateEventHandler(getWidget("pin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Computes the new state as the opposite of the current one: a folder for which
        // isNotUnpinned is true gets pinned = false and is unpinned; otherwise it is pinned.
        boolean pinned = !(((IssueFolderImpl)DnqUtils.getPersistentClassInstance((Entity)HtmlComponentUtil.getParameter(0, Entity.class), "IssueFolder")).isNotUnpinned(((Entity)getTemplateParameters().get("user")), (Entity)HtmlComponentUtil.getParameter(0, Entity.class)));
        ((IssueFolderImpl)DnqUtils.getPersistentClassInstance((Entity)HtmlComponentUtil.getParameter(0, Entity.class), "IssueFolder")).setPinned(((Entity)getTemplateParameters().get("user")), pinned, (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        // The callback is optional; the false second argument marks a pin change, while the
        // settings handler passes true.
        if (getTemplateParameters().get("folderAction") != null) {
          ((_FunctionTypes._void_P2_E0)getTemplateParameters().get("folderAction")).invoke(HtmlComponentUtil.getParameter(0, Entity.class), false);
        }
        // Queues a refresh of this component so the eye icon and its title reflect the new pin
        // state.
        Widget.addCommandResponseSafe(WatchFolderMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(WatchFolderMenu_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("showSettingsDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Opening settings is delegated entirely to the caller's callback; if "folderAction" is
        // absent, the click has no effect here.
        if (getTemplateParameters().get("folderAction") != null) {
          ((_FunctionTypes._void_P2_E0)getTemplateParameters().get("folderAction")).invoke(HtmlComponentUtil.getParameter(0, Entity.class), true);
        }
      }
    }));
  }
  protected void onEnter() {
    // renderTemplate unboxes "readOnlyView" as a Boolean, so this default of false keeps a caller
    // that omits it from failing at render time.
    if (getTemplateParameters().get("readOnlyView") == null) {
      getTemplateParameters().put("readOnlyView", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the "watchFolderMenu" input name and the folder, and is also
    // registered as the refresh target, so HtmlTemplate.refresh in the pin handler redraws this
    // span.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderMenu"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")));
    setRefreshElementId(id);
    // When the framework renders the component in hidden form, that replaces the whole body below.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderMenu"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The folder is written into a p0 attribute as a string through the typeConvertManager bean
    // and HTML-escaped; each link repeats this for its own element.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderMenu"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")))));
    builderContext.append("\"");
    builderContext.append(" class=\"vert-list-actions ");
    // The span stays in the page but gets the "hidden" class when the current user may neither
    // edit nor pin, so it still exists as the refresh target.
    if (!(((WatchFolderMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditWatchFolder()) && !(((WatchFolderMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canHideFolder())) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // In read-only view neither link is emitted, whatever the permission checks return; only the
    // empty span is written.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView"))) {
      if (((WatchFolderMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditWatchFolder()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showSettingsDialog"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showSettingsDialog"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((WatchFolderMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEditMessage()));
        builderContext.append("\"");
        builderContext.append(" class=\"vert-list-action\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"small-edit-active-ico\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      if (((WatchFolderMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canHideFolder()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pin"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pin"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")))));
        builderContext.append("\"");
        builderContext.append(" class=\"vert-list-action\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span title=\"");
        builderContext.append(HtmlStringUtil.html(((WatchFolderMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPinMessage()));
        builderContext.append("\" class=\"");
        // The icon reflects the current state: "eye-ico-active" when isNotUnpinned is true for
        // this user and folder, "eye-ico" otherwise, matching the Unpin/Pin title from
        // getPinMessage.
        builderContext.append(((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")), "IssueFolder")).isNotUnpinned(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))) ? "eye-ico-active" : "eye-ico");
        builderContext.append("\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
  /**
   * Returns false when there is no folder, when the current user is a guest, or when the folder is
   * not explicit; only then does it look at permissions.
   */
  public boolean canEditWatchFolder() {
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("issueFolder")), null)) {
      return false;
    }
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      return false;
    }
    if (!(((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issueFolder")), "IssueFolder")).isExplicit(((Entity)getTemplateParameters().get("issueFolder"))))) {
      return false;
    }

    // When the menu is shown for the current user, any one of SHARE, UPDATE or DELETE on the
    // folder is enough. When it is shown for another user, the decision rests instead on UPDATE
    // access to that user's profile.
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("user")), CurrentUserResidence.getResident())) {
      return ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issueFolder")), "IssueFolder")).isFolderAccessible(Operation.SHARE, ((Entity)getTemplateParameters().get("issueFolder"))) || ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issueFolder")), "IssueFolder")).isFolderAccessible(Operation.UPDATE, ((Entity)getTemplateParameters().get("issueFolder"))) || ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issueFolder")), "IssueFolder")).isFolderAccessible(Operation.DELETE, ((Entity)getTemplateParameters().get("issueFolder")));
    } else {
      return ((UserProfileImpl)DnqUtils.getPersistentClassInstance(((Entity)AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("user")), "profile")), "UserProfile")).isAccessible(Operation.UPDATE, ((Entity)AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("user")), "profile")));
    }
  }
  /**
   * Applies the same null-folder and guest checks as canEditWatchFolder but skips the
   * explicit-folder test. A user may always pin for themselves; pinning on behalf of another user
   * needs UPDATE on that user's profile.
   */
  private boolean canHideFolder() {
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("issueFolder")), null)) {
      return false;
    }
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      return false;
    }
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("user")), CurrentUserResidence.getResident())) {
      return true;
    } else {
      return ((UserProfileImpl)DnqUtils.getPersistentClassInstance(((Entity)AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("user")), "profile")), "UserProfile")).isAccessible(Operation.UPDATE, ((Entity)AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("user")), "profile")));
    }
  }
  /**
   * Picks the localized label for the action the click would take: "Unpin" while isNotUnpinned is
   * true, "Pin" otherwise.
   */
  private String getPinMessage() {
    return (((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issueFolder")), "IssueFolder")).isNotUnpinned(((Entity)getTemplateParameters().get("user")), ((Entity)getTemplateParameters().get("issueFolder"))) ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatchFolderMenu.Unpin") : ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatchFolderMenu.Pin"));
  }
  private String getEditMessage() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Edit");
  }

  /**
   * Points the menu at another folder; returns the folder, or null when instance is null.
   */
  public static Entity set$IssueFolder(WatchFolderMenu_HtmlTemplateComponent instance, Entity value) {
    // The folder goes into the shared template parameters, so later rendering, permission checks
    // and the p0 attribute all use the new value.
    if (instance != null) {
      instance.getTemplateParameters().put("issueFolder", value);
      return value;
    }
    return null;
  }
}
