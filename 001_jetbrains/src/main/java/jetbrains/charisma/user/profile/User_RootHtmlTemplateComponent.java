/*
 * Renders a user's profile page and handles its server-side events. onEnter runs first: it settles
 * which user is shown, normalizes the "tabId" parameter and reads a feature flag into
 * allowRegularUiUpdate. renderTemplate and doBuildComponentTree then attach the same six child
 * components under the same ref names, passing the shared template parameters "user", "tabId" and
 * "highlight". Event handlers later look children up by those names ("tabs", "ua", "ph",
 * "ChangePasswordDialog"), so the two tree-building methods must stay in step. A script emitted
 * during rendering calls checkForLoginCredentialsChanges, which can open the password dialog; that
 * dialog's save callback then runs the login-name check.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.FooterContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.HeaderNew_HtmlTemplateComponent;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class User_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter from the "regularUiUpdate" PerGroupFeatureFlag bean. It is passed unchanged to
   * the "us", "tabs" and "ChangePasswordDialog" children, in both renderTemplate and
   * doBuildComponentTree.
   */
  private boolean allowRegularUiUpdate;

  /**
   * Each constructor forwards to TemplateComponent and passes null for whichever of action
   * controller or parent it does not take. The parameterless forms use "User" as the ref name.
   */
  public User_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public User_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public User_RootHtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }

  public User_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, refName, templateParameters);
  }

  public User_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "User", templateParameters);
  }

  public User_RootHtmlTemplateComponent() {
    super(null, null, "User");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before rendering. A user of type ExternalServiceUser gets a redirect to the URL in its
    // serviceUrl property instead of the local profile.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext theBuilderContext) {
        if (DnqUtils._instanceOf((Entity) getTemplateParameters().get("user"), "ExternalServiceUser")) {
          Widget.addCommandResponseSafe(User_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(User_RootHtmlTemplateComponent.this, (String) PrimitiveAssociationSemantics.get(DnqUtils.as((Entity) getTemplateParameters().get("user"), "ExternalServiceUser"), "serviceUrl", String.class, null)));
        }
      }
    };
    // Click handler for the changePassword widget of the "gst" child inside "tabs". It opens the
    // dialog child that renderTemplate registers as "ChangePasswordDialog". The second function
    // supplies the handler's boolean predicate, here canEdit().
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tabs"), "gst").getWidget("changePassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ChangePasswordDialog_HtmlTemplateComponent) getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("ChangePasswordDialog")).showDlg();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Gates the change-password click on UPDATE access to the shown user's profile entity.
      public Boolean invoke() {
        return canEdit();
      }
    }));
    // Ban toggle on the "ua" child's ban widget. It flips the persisted banned flag, rebuilds the
    // two children whose content depends on it, and re-activates the current profile tab.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ua").getWidget("ban").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Reads isBanned and writes back its negation, so each click toggles the flag. A banned user
      // becomes unbanned and the reverse.
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).setBanned(!((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).isBanned((Entity) getTemplateParameters().get("user")), (Entity) getTemplateParameters().get("user"));
        // The "tabs" and "ua" children are refreshed so their markup reflects the new ban state;
        // both were registered under these names by renderTemplate.
        Widget.addCommandResponseSafe(((UserTabs_HtmlTemplateComponent) getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("tabs")), HtmlTemplate.refresh(((UserTabs_HtmlTemplateComponent) getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("tabs"))));
        Widget.addCommandResponseSafe(((UserActions_HtmlTemplateComponent) getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("ua")), HtmlTemplate.refresh(((UserActions_HtmlTemplateComponent) getChildrenTemplateComponents(User_RootHtmlTemplateComponent.this).get("ua"))));
        // Emits client script that calls activateTab on the profileTabs widget with that widget's
        // own activeTabIndex. After the "tabs" refresh, the previously active tab is selected
        // again.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tabs"), "profileTabs"))));
            builderContext.append("\", []).activateTab(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tabs"), "profileTabs"))));
            builderContext.append("\", []).activeTabIndex);");
            builderContext.appendNewLine();

            builderContext.appendNewLine();
          }
        }, false, User_RootHtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The ban action is offered only when the shown user differs from the current resident, so
        // nobody can toggle their own ban. The shown user must also be accessible for UPDATE.
        return nullSafeNotEquals((Entity) getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("user"));
      }
    }));
    // Server endpoint for the Webr.Event.callMethod script that renderTemplate places in the
    // JavaScript content block. Each page load therefore triggers the credentials check.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkForLoginCredentialsChanges")) {
      public void handle() {
        User_RootHtmlTemplateComponent.this.checkForLoginCredentialsChanges();
      }
    });
    // Server endpoint for deletion. The entity to remove arrives as the "__param__u" event
    // parameter, not from the template parameters.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        User_RootHtmlTemplateComponent.this.delete(((Entity) ControllerOperations.getEventParameter("__param__u", Entity.class)));
      }
    });
  }

  public void fillLayoutParameters(final Map<String, Object> theFillLayoutParametersParameters, final TBuilderContext builderContext) {
    // Page title. The user's login is HTML-escaped before substitution; a user without a login
    // value shows the default "<no user>".
    MapSequence.fromMap(theFillLayoutParametersParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Profile_of_{0}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUser(), "login", String.class, "<no user>"))}));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access requires READ on the user's profile entity, not on the user entity itself.
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUser(), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUser(), "profile"));
  }

  @Override
  protected void onEnter() {
    // Called for its side effect. It fills "user" in the template parameters before any child or
    // handler reads it.
    getUser();
    // The tab is reset to "General Settings" when "tabId" is null or neither known value. For
    // example, "Filters and Notifications" is kept, while null or "History" becomes "General
    // Settings".
    if (getTemplateParameters().get("tabId") == null || !(((String) getTemplateParameters().get("tabId")).equals("General Settings")) && !(((String) getTemplateParameters().get("tabId")).equals("Filters and Notifications"))) {
      getTemplateParameters().put("tabId", "General Settings");
    }
    // The flag is read once per entry and cached in the field, so every child in one render sees
    // the same value.
    allowRegularUiUpdate = ((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The container id is derived from the labeled input name "userProfileContainer". The same id
    // is registered as the refresh target, so a refresh of this component replaces this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userProfileContainer")});

    setRefreshElementId(id);

    // tryRenderHidden may handle the whole output itself. In that case none of the markup or
    // children below is produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userProfileContainer"));
    builderContext.append("\"");
    // Template parameters are written as attributes on the container div right after its "cn" ref
    // path.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userProfileContainer")})));
    builderContext.append("\"");
    builderContext.append(" class=\"default-layout container container_width container_padding user-profile\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Child-building pattern shared by every block below. An existing child with this ref name
      // from the previous render is reused and given fresh parameters; otherwise a new one is
      // created. Either way it is renamed, registered on the parent and built in place.
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("hideNewIssue", true);
      templateParameters.put("adminView", false);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "ph";
        // Reusing the old child keeps its state and identity across re-renders, so handlers that
        // fetch children by name still reach the live instance.
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent == null) {
          newTemplateComponent = new HeaderNew_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        } else {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        newTemplateComponent = new HeaderNew_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      // The ref name is set again because a component built without a parent (the else branch) was
      // constructed with a null ref name.
      newTemplateComponent.setRefName("ph");
      TemplateComponent parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        // Registration is what lets getChildrenTemplateComponents(...).get("ph") in
        // onWatchFolderSaveOrDelete find this header later.
        parentTemplateComponent_1.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      // Builds the child inline, so its markup appears at this point in the output.
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }

    builderContext.appendIndent();
    // Appends an empty string between a blank indent and a newline, which yields an otherwise
    // empty line.
    builderContext.append("");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The sidebar opening tag has no trailing newline or indent increase. The child's output
    // follows directly, and the matching close tag comes right after the child block.
    builderContext.append("<div class=\"issues-sidebar\">");
    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      // Hands the child a callback that refreshes the "uwf" child of the header each time it is
      // invoked.
      templateParameters.put("onWatchFolderSaveOrDelete", ((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onWatchFolderSaveOrDelete());
      templateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "us";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent == null) {
          newTemplateComponent = new UserSearches_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        } else {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        newTemplateComponent = new UserSearches_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      newTemplateComponent.setRefName("us");
      TemplateComponent parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        parentTemplateComponent_1.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }
    // Closes the sidebar div. The "center" div opened next holds the title, the tabs and the
    // page-load script.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title general__title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Heading text is the user's visible name, HTML-escaped. The "ua" child is built right after
    // it inside the same title div.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    builderContext.appendNewLine();
    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "ua";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent == null) {
          newTemplateComponent = new UserActions_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        } else {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        newTemplateComponent = new UserActions_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      newTemplateComponent.setRefName("ua");
      TemplateComponent parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        parentTemplateComponent_1.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    {
      // The "tabs" child receives the normalized "tabId" from onEnter. It also receives
      // "highlight" as given, which stays null unless the action supplied it.
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      templateParameters.put("tabId", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tabId")));
      templateParameters.put("highlight", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("highlight")));
      templateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "tabs";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent == null) {
          newTemplateComponent = new UserTabs_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        } else {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        newTemplateComponent = new UserTabs_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      newTemplateComponent.setRefName("tabs");
      TemplateComponent parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        parentTemplateComponent_1.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }

    builderContext.appendIndent();
    builderContext.appendNewLine();
    {
      // The script goes into the "__JAVASCRIPT_CONTENT__" block, not the inline markup. On load it
      // calls back into the methodCall_checkForLoginCredentialsChanges handler with no arguments.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_checkForLoginCredentialsChanges")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    {
      // The footer gets an empty parameter map; setTemplateParameters on a reused footer therefore
      // clears any earlier values.
      Map<String, Object> templateParameters = new StringHashMap();

      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "FooterContent";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent == null) {
          newTemplateComponent = new FooterContent_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        } else {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        newTemplateComponent = new FooterContent_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      newTemplateComponent.setRefName("FooterContent");
      TemplateComponent parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        parentTemplateComponent_1.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }

    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      // The dialog's "onSuccessfulSave" callback runs checkForLoginChanges. A password change
      // prompted at load is followed by the login-name prompt if that flag is set too.
      templateParameters.put("onSuccessfulSave", ((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAfterPasswordSaveAction());
      templateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "ChangePasswordDialog";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent == null) {
          newTemplateComponent = new ChangePasswordDialog_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        } else {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        newTemplateComponent = new ChangePasswordDialog_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      newTemplateComponent.setRefName("ChangePasswordDialog");
      TemplateComponent parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        parentTemplateComponent_1.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
    }
    // Closes the outer "userProfileContainer" div. The footer and dialog sit inside it but after
    // the "center" div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // Builds the same six children as renderTemplate, in the same order, with the same ref names
      // and parameters, but emits no markup. Any child added or renamed in one method must be
      // mirrored here, or lookups by name in the event handlers fail.
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("hideNewIssue", true);
      templateParameters.put("adminView", false);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "ph";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        // Same reuse rule as in rendering, with the condition inverted: an old child with this ref
        // name is kept and its parameters are replaced.
        if (childTemplateComponent != null) {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          newTemplateComponent = new HeaderNew_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        }
        // Unlike renderTemplate, registration here happens only when a parent exists, inside the
        // same branch.
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        // Without a parent the one-argument constructor is used. That constructor supplies the
        // class's default ref name.
        newTemplateComponent = new HeaderNew_HtmlTemplateComponent(templateParameters);
      }
      // Recurses into the child's own tree-building rather than rendering it.
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
    }

    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      templateParameters.put("onWatchFolderSaveOrDelete", ((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onWatchFolderSaveOrDelete());
      templateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "us";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          newTemplateComponent = new UserSearches_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        newTemplateComponent = new UserSearches_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
    }

    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "ua";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          newTemplateComponent = new UserActions_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        newTemplateComponent = new UserActions_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
    }

    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      templateParameters.put("tabId", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tabId")));
      templateParameters.put("highlight", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("highlight")));
      templateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "tabs";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          newTemplateComponent = new UserTabs_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        newTemplateComponent = new UserTabs_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
    }

    {
      Map<String, Object> templateParameters = new StringHashMap();

      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "FooterContent";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          newTemplateComponent = new FooterContent_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        newTemplateComponent = new FooterContent_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
    }

    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      templateParameters.put("onSuccessfulSave", ((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAfterPasswordSaveAction());
      templateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent newTemplateComponent = null;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "ChangePasswordDialog";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          newTemplateComponent = childTemplateComponent;
          newTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          newTemplateComponent = new ChangePasswordDialog_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
      } else {
        newTemplateComponent = new ChangePasswordDialog_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
    }
  }

  /**
   * Returns the callback passed to the "us" child. The root is captured so the callback can walk
   * root, then "ph", then "uwf" whenever it is invoked.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onWatchFolderSaveOrDelete() {
    final User_RootHtmlTemplateComponent root = this;
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity watchFolder) {
        // The "uwf" child may be absent from the header's children, so the refresh is skipped when
        // the lookup yields null.
        if (((UserWatchFolders_HtmlTemplateComponent) getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("ph")).get("uwf")) != null) {
          Widget.addCommandResponseSafe(((UserWatchFolders_HtmlTemplateComponent) getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("ph")).get("uwf")), HtmlTemplate.refresh(((UserWatchFolders_HtmlTemplateComponent) getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) getChildrenTemplateComponents(root).get("ph")).get("uwf"))));
        }
      }
    };
  }

  /**
   * Password check used before saving.
   */
  public boolean canSave(String passw) {
    // The caller must be the shown user or hold UPDATE_USER permission. In addition, the SHA-256
    // of passw must equal the password property of the current resident, not of the shown user. A
    // null stored password matches only when the digest is null.
    return (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("user")) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_USER, CurrentUserResidence.getResident())) && nullSafeEquals(MessageDigestUtil.sha256(passw), PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "password", String.class, null));
  }

  /**
   * Reads the profile's shouldChangeLogin flag and, if it is true, clears it in the same new
   * transaction. Only the first call after the flag is set returns true, so the login prompt
   * appears once.
   */
  public boolean getAndClearChangeLogin() {
    // _Txn.evalNew runs the body in its own transaction, so the cleared flag is stored
    // independently of the request's other work.
    return (Boolean) _Txn.evalNew(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The property is cast to Boolean and unboxed directly, so the flag is expected to hold a
        // value.
        if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "shouldChangeLogin", Boolean.class, null)) {
          PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "shouldChangeLogin", false, Boolean.class);
          return true;
        } else {
          return false;
        }
      }
    });
  }

  /**
   * Runs only when the viewer is looking at their own profile and may edit it. Password comes
   * first; the login-name check runs here only if no password change is pending.
   */
  public void checkForLoginCredentialsChanges() {
    if (EntityOperations.equals((Entity) getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && canEdit()) {
      // A pending password change shows an info message and opens the dialog. The login check is
      // then deferred to the dialog's onSuccessfulSave callback from getAfterPasswordSaveAction.
      if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "shouldChangePassword", Boolean.class, null)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User_TemplateController.Please_change_your_password", new Object[0])));
        ((ChangePasswordDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("ChangePasswordDialog")).showDlg();
      } else {
        // With no password change pending, the login-name prompt can run immediately.
        checkForLoginChanges();
      }
    }
  }

  /**
   * Wraps checkForLoginChanges for the change-password dialog, to run after a successful save.
   */
  private _FunctionTypes._void_P0_E0 getAfterPasswordSaveAction() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkForLoginChanges();
      }
    };
  }

  /**
   * Shows the login-name prompt at most once per set flag, because getAndClearChangeLogin clears
   * it.
   */
  private void checkForLoginChanges() {
    // When the flag was set, an info message is shown and client script is added that selects and
    // focuses the loginDisplay widget of the "gst" child under "tabs".
    if (getAndClearChangeLogin()) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User_TemplateController.Please_change_your_autogenerated_login_name", new Object[0])));
      // The widget id is resolved twice from the current template component, once for select() and
      // once for focus(). Both calls target the same element.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tabs"), "gst"), "loginDisplay"))));
          builderContext.append("\", []).select();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tabs"), "gst"), "loginDisplay"))));
          builderContext.append("\", []).focus();");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Edit rights are judged on the user's profile entity with Operation.UPDATE. Both the
   * change-password click and the credentials check depend on this.
   */
  public boolean canEdit() {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(Operation.UPDATE, AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"));
  }

  /**
   * Resolves which user the page shows, stores it back into "user", and returns it.
   */
  public Entity getUser() {
    // A lookup by "userLogin" happens when "user" is null, or when "userLogin" is non-empty and
    // differs from the user's login after upper-casing both. For example, user "alice" with
    // userLogin "ALICE" needs no lookup; userLogin "bob" does.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("user"), null) || isNotEmpty((String) getTemplateParameters().get("userLogin")) && nullSafeNotEqualsIgnoreCase(((String) getTemplateParameters().get("userLogin")).toUpperCase(), ((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "login", String.class, "<no user>")).toUpperCase())) {
      getTemplateParameters().put("user", UserService.findUser((String) getTemplateParameters().get("userLogin")));
    }
    // Fallback: if no user was given or found, the current resident is shown. Visiting the page
    // without parameters therefore shows one's own profile.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("user"), null)) {
      getTemplateParameters().put("user", CurrentUserResidence.getResident());
    }
    return (Entity) getTemplateParameters().get("user");
  }

  /**
   * Deletes the given user in a new transaction after an access check. On success it shows a
   * message naming the user and redirects to the User template.
   */
  public void delete(final Entity u) {
    // Mutable holders let the anonymous transaction body hand results back out. deleted stays
    // false unless the removal line is reached.
    final Wrappers._boolean deleted = new Wrappers._boolean();
    final Wrappers._T<String> visibleName = new Wrappers._T<String>();
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Requires DELETE access on u, with the localized "can't delete" message passed to the
        // check.
        UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(Operation.DELETE, u);
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User_TemplateController.You_can_t_delete_this_user", new Object[0]));

        // The visible name is captured before removal, since the entity is gone afterwards. It is
        // HTML-escaped here because it is inserted into the message later.
        visibleName.value = HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u));
        EntityOperations.remove(u);
        deleted.value = true;
      }
    });

    // Feedback and redirect are issued only after the transaction body finished the removal.
    if (deleted.value) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User_TemplateController.User_{0}_deleted", new Object[]{visibleName.value}), 10000));
      // After deletion this profile no longer exists, so the browser is redirected to the User
      // template URL built with the "userLogin" name.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{})));
    }
  }

  /**
   * Localized heading with the user's HTML-escaped visible name substituted into the message's
   * span.
   */
  public String getUserProfileTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User_TemplateController.User_profile_<span>{0}</span>", new Object[]{BaseHtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).getVisibleName((Entity) getTemplateParameters().get("user")))});
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When entered through an action controller, the four page parameters come from the action's
    // string parameters. Otherwise the parent's defaults are used.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // typeConvertManager turns the "user" string into an Entity; the other three parameters are
      // converted as strings.
      MapSequence.fromMap(rootMap).put("user", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("user")), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("userLogin", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("userLogin")), String.class.getName())));
      MapSequence.fromMap(rootMap).put("tabId", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("tabId")), String.class.getName())));
      MapSequence.fromMap(rootMap).put("highlight", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("highlight")), String.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Inequality that tolerates null. For example, (null, null) gives false and (null, x) gives
   * true; otherwise the first argument's equals decides.
   */
  private static boolean nullSafeNotEquals(Object first, Object second) {
    return first != null ? !(first.equals(second)) : first != second;
  }

  /**
   * Equality that tolerates null. (null, null) gives true and (null, x) gives false; otherwise the
   * first argument's equals decides.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Compares with plain equals. Its caller in getUser upper-cases both strings first, which is
   * what makes that comparison case-insensitive.
   */
  private static boolean nullSafeNotEqualsIgnoreCase(Object first, Object second) {
    return first != null ? !(first.equals(second)) : first != second;
  }

  /**
   * True only for a non-null string of length at least 1. For example, "" and null both give
   * false.
   */
  public static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }
}
