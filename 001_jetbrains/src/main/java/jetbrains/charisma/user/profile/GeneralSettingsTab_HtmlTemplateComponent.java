/*
 * Renders and handles the general tab of a user's profile settings for the user entity passed in
 * the "user" template parameter: login, full name, password, jabber account, email, avatar, a
 * from-address checkbox and extra profile checkboxes. renderTemplate emits the HTML and creates
 * the "avatar", "sad" and user-info child components, and doBuildComponentTree builds the same
 * children without output. reset() copies email and full name into fields that inputs bind to and
 * that children read through getter closures. Saving writes posted inputs back to the entity and
 * flushes. Test sends set TestMessageMonitor flags, which hidden ticker widgets poll until the
 * send callback clears them.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.plugins.UserInfo;
import jetbrains.charisma.plugins.UserInfos;
import jetbrains.charisma.user.avatar.SelectAvatarDialog_HtmlTemplateComponent;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.main.TestNotification;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.WebLocalScope;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps per-instance editing state between requests: the two tick intervals, the AvatarData shared
 * by both avatar children, and the email and full name being edited. Every branch that depends on
 * permission calls canEdit(), which is evaluated again on each call and never cached.
 */
public class GeneralSettingsTab_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Interval passed to HtmlTickComponent.start for the mail checker. It is set in
   * initTemplateProperties and used by onEnter and checkEmail.
   */
  private int mailCheckerInterval;
  /**
   * Interval passed to HtmlTickComponent.start for the jabber checker. It is set in
   * initTemplateProperties and used by onEnter and checkJabber.
   */
  private int jabberCheckerInterval;
  /**
   * Created by the first reset() call and kept after that. The same instance goes as "data" to
   * both the "avatar" and "sad" children, so the avatar picked in the dialog is the one
   * saveUnconditional saves through saveAvatar().
   */
  private AvatarData avatarData;
  /**
   * Working copy of the user's email. reset() loads it, the emailText ValuePopulator overwrites it
   * on post, and the createEmailGetter closures handed to the children read it. saveUnconditional
   * does not copy this field to the entity; it reads the posted widget value instead.
   */
  private String email;
  /**
   * Working copy of the full name. It follows the same cycle as email: reset(), then the
   * fullNameText ValuePopulator, then the createFullNameGetter closures.
   */
  private String fullName;

  /**
   * These constructors only forward to TemplateComponent. Any missing controller or parent is
   * passed as null.
   */
  public GeneralSettingsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public GeneralSettingsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public GeneralSettingsTab_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public GeneralSettingsTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when the tab is created on its own, with no controller or parent. The template name is
   * fixed to "GeneralSettingsTab".
   */
  public GeneralSettingsTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "GeneralSettingsTab", templateParameters);
  }

  public GeneralSettingsTab_HtmlTemplateComponent() {
    super(null, null, "GeneralSettingsTab");
  }

  /**
   * Registers handlers for buttons and tickers in this tab, two upload widgets inside the "avatar"
   * child, and two named method-call events. The widget labels used here are the same ones
   * renderTemplate passes to getRefPath and getFullLabeledInputName for those elements, so
   * renaming one side means renaming the other.
   */
  protected void initEventHandlers() {
    // Cancel throws away edits. reset() reloads email, full name and avatar state from the entity,
    // and the refresh then re-renders the tab from those reloaded values.
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        reset();
        Widget.addCommandResponseSafe(GeneralSettingsTab_HtmlTemplateComponent.this, HtmlTemplate.refresh(GeneralSettingsTab_HtmlTemplateComponent.this));
      }
    }));
    // Save runs saveUnconditional. The second function gives the handler canEdit(), the same
    // UPDATE-permission check that decides whether the save button is rendered at all.
    addEventHandler(new TemplateEventHandler(getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        saveUnconditional();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canEdit();
      }
    }));
    // Both upload widgets of the "avatar" child open the dialog of the "sad" child. The child is
    // looked up by name in this component's children map, and its selectAvatarDialog widget is
    // made visible. This depends on renderTemplate having registered both children under those
    // names.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "avatar").getWidget("uploadFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((SelectAvatarDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(GeneralSettingsTab_HtmlTemplateComponent.this).get("sad")).getWidget(ParameterUtil.getParameterString("selectAvatarDialog")), HtmlDialog.setVisible(((SelectAvatarDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(GeneralSettingsTab_HtmlTemplateComponent.this).get("sad")).getWidget(ParameterUtil.getParameterString("selectAvatarDialog")).getWidgetId(), true));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canEdit();
      }
    }));
    // Same action as uploadFile, bound to the second upload widget of the "avatar" child, with the
    // same canEdit() pairing.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "avatar").getWidget("uploadFile2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((SelectAvatarDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(GeneralSettingsTab_HtmlTemplateComponent.this).get("sad")).getWidget(ParameterUtil.getParameterString("selectAvatarDialog")), HtmlDialog.setVisible(((SelectAvatarDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(GeneralSettingsTab_HtmlTemplateComponent.this).get("sad")).getWidget(ParameterUtil.getParameterString("selectAvatarDialog")).getWidgetId(), true));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canEdit();
      }
    }));
    // Polling step for a running test email. Each tick asks TestMessageMonitor whether the mail
    // test is still in progress. Once it is not, the tab is refreshed, which swaps the loader
    // image back to the send link, and the ticker is stopped. Ticks therefore end only after a
    // send callback has called mailTestOff.
    addEventHandler(new TemplateEventHandler(getWidget("sendMailChecker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isMailTestInProgress()) {
          Widget.addCommandResponseSafe(GeneralSettingsTab_HtmlTemplateComponent.this, HtmlTemplate.refresh(GeneralSettingsTab_HtmlTemplateComponent.this));
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("sendMailChecker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("sendMailChecker")).getWidgetId()));
        }
      }
    }));
    // Jabber counterpart of the mail checker. It is driven by isJabberTestInProgress and ends once
    // checkJabber's callbacks call jabberTestOff.
    addEventHandler(new TemplateEventHandler(getWidget("sendJabberChecker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isJabberTestInProgress()) {
          Widget.addCommandResponseSafe(GeneralSettingsTab_HtmlTemplateComponent.this, HtmlTemplate.refresh(GeneralSettingsTab_HtmlTemplateComponent.this));
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("sendJabberChecker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("sendJabberChecker")).getWidgetId()));
        }
      }
    }));
    // The address comes from the event parameter, not from the saved entity, so a test can go to
    // an address that has been typed but not saved yet.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkJabber")) {
      public void handle() {
        checkJabber((String) ControllerOperations.getEventParameter("__param__jabberAccountName", String.class));
      }
    });
    // The email address from the event parameter is passed to checkEmail unchanged, whether or not
    // it matches what is stored on the user.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkEmail")) {
      public void handle() {
        checkEmail((String) ControllerOperations.getEventParameter("__param__email", String.class));
      }
    });
  }

  /**
   * Both tick intervals start at the same value. Changing them only alters how often the checkers
   * poll TestMessageMonitor while a test send runs.
   */
  protected void initTemplateProperties() {
    this.mailCheckerInterval = 3000;
    this.jabberCheckerInterval = 3000;
  }

  /**
   * Runs when the tab is entered. It defaults allowRegularUiUpdate to false, so the Boolean casts
   * and negations in renderTemplate always have a value to unbox. An explicit true or false from
   * the caller is left unchanged.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // reset() has to run before rendering so that email, fullName and avatarData are set for the
    // bound inputs and the child parameters.
    reset();
    // If a test send started earlier is still running, its ticker is restarted here. Without this
    // the tab would show the loader image with nothing polling for the end of the test.
    if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isMailTestInProgress()) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("sendMailChecker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("sendMailChecker")).getWidgetId(), this.mailCheckerInterval));
    }
    if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isJabberTestInProgress()) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("sendJabberChecker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("sendJabberChecker")).getWidgetId(), this.jabberCheckerInterval));
    }
  }

  /**
   * Emits the tab's HTML into builderContext. Most elements follow one pattern: cn gets the ref
   * path of a label, id comes from builderContext.checkId with the full labeled input name as
   * default, and HtmlComponentUtil adds the template parameter attributes. Inputs are registered
   * through registerInputValue under their posted names; saveUnconditional later reads those same
   * widgets by id. Output that depends on permission is chosen by canEdit().
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root id is resolved once and also set as the refresh element id, so
    // HtmlTemplate.refresh(this) re-renders this div. When tryRenderHidden handles the component,
    // nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("main")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(" class=\"general\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((_FunctionTypes._void_P0_E0)() -> {
      // "avatar" child. It is reused from the previous tree when one with that name exists,
      // otherwise created. It gets the shared avatarData, the editable flag, and closures that
      // read this component's live email and fullName fields. It is added to the children map
      // before the "sad" block runs, and createRefreshAvatar depends on that.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("data", this.avatarData);
      childTemplateParameters.put("editable", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit());
      childTemplateParameters.put("emailGetter", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEmailGetter());
      childTemplateParameters.put("fullNameGetter", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createFullNameGetter());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "avatar";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Avatar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created detached, with null controller, parent
        // and template name.
        childTemplateComponent = new Avatar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("avatar");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }).invoke();
    ((_FunctionTypes._void_P0_E0)() -> {
      // Dialog child "sad". It receives the same avatarData, a refresh action for the avatar
      // child, the email getter and the allowRegularUiUpdate flag. createRefreshAvatar reads the
      // "avatar" entry of the children map at this moment, so this block must stay after the
      // avatar block.
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("data", this.avatarData);
      childTemplateParameters_1.put("refreshAvatar", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createRefreshAvatar());
      childTemplateParameters_1.put("emailGetter", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEmailGetter());
      childTemplateParameters_1.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_2 != null) {
        String childTemplateName_1 = "sad";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new SelectAvatarDialog_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new SelectAvatarDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("sad");
      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
    }).invoke();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Login row: a label tied to the loginDisplay input through its for attribute, followed by the
    // input itself.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("loginDisplayLabel")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginDisplayLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginDisplay")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Login", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginDisplay"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("loginDisplay")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginDisplay"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    // maxlength 50 only limits typing in the browser. saveUnconditional writes whatever login
    // value is posted.
    builderContext.append(HtmlStringUtil.html(50));
    builderContext.append("\"");
    // Users without UPDATE permission on the profile get a read-only input rather than none, so
    // they still see their login.
    if (!((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.append(" readonly=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The shown value is the user's login. "<no user>" is passed as the default for that lookup,
    // and registerInputValue also receives the posted value for the same input name.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginDisplay"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Extra user-info blocks appear only when RingSettingsImpl.isIntegrationEnabled() is false.
    // Each registered UserInfo decides through showInfo(user) whether it applies to this user.
    if (!RingSettingsImpl.isIntegrationEnabled()) {
      for (UserInfo info : ((UserInfos) ServiceLocator.getBean("userInfos")).getInfos()) {
        if (info.showInfo((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
          ((_FunctionTypes._void_P0_E0)() -> {
            // Each applicable info gets a child whose template is chosen at run time by
            // info.getTemplateName(). The lookup key combines "userInfo" with that name, so
            // several infos can exist side by side and each is reused on the next render.
            Map<String, Object> childTemplateParameters_2 = new StringHashMap();
            childTemplateParameters_2.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
            TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
            String childTemplateName_2 = info.getTemplateName();
            TemplateComponent childTemplateComponent_2;
            if (currentTemplateComponent_4 != null) {
              String childTemplateRefName = ParameterUtil.getParameterString("userInfo", info.getTemplateName());
              childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
              if (childTemplateComponent_2 == null) {
                childTemplateComponent_2 = TemplateComponent.create(childTemplateName_2, currentTemplateComponent_4, childTemplateRefName, childTemplateParameters_2);
              } else {
                childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
              }
            } else {
              childTemplateComponent_2 = TemplateComponent.create(childTemplateName_2);
              childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
            }
            // Declares the script dependencies of the template that was chosen by name at run time
            // for this child.
            LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName_2);
            // The ref name is always "userInfo". callParam holds the template name, which tells
            // the instances apart and matches the key used for the lookup above.
            childTemplateComponent_2.setRefName("userInfo");
            childTemplateComponent_2.setCallParam(info.getTemplateName());
            TemplateComponent currentTemplateComponent_5 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent_5 != null) {
              currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
            }
            new AbstractWrapper(childTemplateComponent_2) {
              public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                return false;
              }
            };
            TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext);
          }).invoke();
        }
      }
    }
    // The password row is emitted only for editable profiles.
    if (((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("nullLabel")).invoke());
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Password", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();

      // With integration enabled, a plain link goes to changePassword carrying the user's
      // ringData.ringUserId. Otherwise a changePassword button is rendered. Both show the text
      // from getChangePaswordTitle().
      if (RingSettingsImpl.isIntegrationEnabled()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(("changePassword?userId=" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "ringData"), "ringUserId", String.class, null))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getChangePaswordTitle()));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("changePassword")).invoke());
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changePassword"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getChangePaswordTitle()));
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }
      
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    // Full name row. Its value is bound to the fullName field set by reset(), not read from the
    // entity at render time.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("fullNameTextLabel")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullNameTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullNameText")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Full_Name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullNameText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("fullNameText")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullNameText"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    builderContext.append(HtmlStringUtil.html(50));
    builderContext.append("\"");
    if (!((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.append(" readonly=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The BoundValue starts from the fullName field. On post, the ValuePopulator stores the
    // submitted string back into that field, and the createFullNameGetter closures then return it
    // to the avatar child.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(fullName, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = boundValue;
        fullName = (String) typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullNameText"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Jabber row. The input shows jabberAccountName straight from the entity and has no maxlength.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("jabberTextLabel")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberText")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Jabber", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("jabberText")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberText"))));
    builderContext.append("\"");
    if (!((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.append(" readonly=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "jabberAccountName", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberText"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The description area is always emitted but stays empty for read-only users.
    if (((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      // When notificationsConfig.enableJabber is true, a running test shows text with a loader
      // image, and otherwise a testJabberLink is offered. When jabber is disabled, a notice
      // replaces both.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, null)) {
        if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isJabberTestInProgress()) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Send_test_jabber_message", builderContext);
          builderContext.appendIndent();
          builderContext.append("<img src=\"");
          // Loader image from the classpath, drawn at 12 by 12. In this jabber variant alt is the
          // literal "Sending" and only the title is localized.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
          builderContext.append("\"");
          builderContext.append(" width=\"");
          builderContext.append(HtmlStringUtil.html(12));
          builderContext.append("\"");
          builderContext.append(" height=\"");
          builderContext.append(HtmlStringUtil.html(12));
          builderContext.append("\"");
          builderContext.append(" alt=\"");
          builderContext.append(HtmlStringUtil.html("Sending"));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab.Test_jabber_message_is_sending", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append("/>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("testJabberLink")).invoke());
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabberLink"))));
          builderContext.append("\"");
          // The href is javascript:void(0), so clicking the link does not navigate the page.
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Send_test_jabber_message_link", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      } else {
        builderContext.appendIndent();
        builderContext.append("<span class=\"general__message-disable\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Jabber_notifications_are_currently_disabled", builderContext);
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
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
    // Email row, built like the full name row. Its value binds to the email field.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("emailTextLabel")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("emailTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("emailText")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Email", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("emailText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("emailText")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("emailText"))));
    builderContext.append("\"");
    if (!((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.append(" readonly=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The populator copies the posted text into email. saveUnconditional reads the emailText
    // widget value itself, so the field feeds the children's emailGetter and later renders.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(email, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = boundValue;
        email = (String) typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("emailText"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    if (((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      // Same three-way choice as for jabber, keyed on notificationsConfig.enableSmtp and
      // isMailTestInProgress.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null)) {
        if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isMailTestInProgress()) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Send_test_email", builderContext);
          builderContext.appendIndent();
          builderContext.append("<img src=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
          builderContext.append("\"");
          builderContext.append(" width=\"");
          builderContext.append(HtmlStringUtil.html(12));
          builderContext.append("\"");
          builderContext.append(" height=\"");
          builderContext.append(HtmlStringUtil.html(12));
          builderContext.append("\"");
          builderContext.append(" alt=\"");
          // Unlike the jabber variant, alt is localized here too, from GeneralSettingsTab.Sending.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab.Sending", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab.Test_email_is_sending", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append("/>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("testEmailLink")).invoke());
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmailLink"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Send_test_email_link", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      } else {
        builderContext.appendIndent();
        builderContext.append("<span class=\"general__message-disable\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Email_notifications_are_currently_disabled", builderContext);
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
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
    // allowFromMyEmail checkbox, placed in a right-hand pair with an inline left margin of 168px.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(" style=\"margin-left: 168px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowFromMyEmail"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("allowFromMyEmail")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowFromMyEmail"))));
    builderContext.append("\"");
    // HTML checkboxes ignore readonly, so users who cannot edit get disabled instead.
    if (!((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checked state comes from allowFromMyEmail on the user's profile entity, not on the user
    // itself. It passes through registerInputValue and is converted with InputUtil.toBoolean.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "allowFromMyEmail", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowFromMyEmail"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("allowFromMyEmailLabel")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowFromMyEmailLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"general__checkbox-label\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowFromMyEmail")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GeneralSettingsTab.Use_my_email_in_notifications_from_field", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Extra profile checkboxes are listed only for editable profiles, one per entry of the
    // profileCheckboxes bean, in the order that bean yields them.
    if (((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"general__user-settings\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      for (ProfileCheckBox profileCheckBox : ((ProfileCheckBoxes) ServiceLocator.getBean("profileCheckboxes")).getCheckBoxes()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The name, the id and the label's for attribute are all built from the "cB" label plus
        // the profileCheckBox, so each checkbox gets its own widget. saveUnconditional resolves
        // each one with the same two values.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cB"), profileCheckBox)));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("cB")).invoke());
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the profileCheckBox as a string from typeConvertManager, written on both the
        // input and its label.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(profileCheckBox)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cB"), profileCheckBox)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The initial state is profileCheckBox.get(user). saveUnconditional uses set() on the same
        // object.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(profileCheckBox.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cB"), true, profileCheckBox), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("cBLabel")).invoke());
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(profileCheckBox)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cBLabel"), profileCheckBox)));
        builderContext.append("\"");
        builderContext.append(" class=\"general__checkbox-label general__checkbox-label_user-settings ");
        // The label gets the highlight class when its field name equals the "highlight" template
        // parameter. With no such parameter, equals(null) is false and nothing is added. Example:
        // highlight "x" and getFieldName() "x" gives the class "general__checkbox-label
        // general__checkbox-label_user-settings highlight".
        if (profileCheckBox.getFieldName().equals((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("highlight"))) {
          builderContext.append("highlight");
        }
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cB"), profileCheckBox));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(profileCheckBox.getTitle()));
        builderContext.append("</label>");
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

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Hidden spans backing the two tickers. They are rendered for every user, so onEnter, the tick
    // handlers and the check methods can always find the sendMailChecker and sendJabberChecker
    // widgets.
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("sendMailChecker")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendMailChecker"))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("sendJabberChecker")).invoke());
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendJabberChecker"))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();

    // Save and Reset buttons, for editable profiles only. The footer class depends on
    // allowRegularUiUpdate: true gives "ring-form__footer  ", false gives " buttons buttons_left".
    if (((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("ring-form__footer");
      }
      builderContext.append(" ");
      if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("buttons");
      }
      builderContext.append(" ");
      if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("buttons_left");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("saveButton")).invoke());
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
      builderContext.append("\"");
      // Save button classes: with allowRegularUiUpdate false they are "jt-button submit-btn  ",
      // with true they are "jt-button  ring-btn ring-btn_blue".
      builderContext.append(" class=\"jt-button ");
      if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("submit-btn");
      }
      builderContext.append(" ");
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("ring-btn");
      }
      builderContext.append(" ");
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("ring-btn_blue");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
      builderContext.append("</button>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(((_FunctionTypes._return_P0_E0<? extends String>) () -> builderContext.getCurrentTemplateComponent().getRefPath("cancelButton")).invoke());
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
      builderContext.append("\"");
      // Reset button classes: with false they are "jt-button btn ", with true they are "jt-button
      // ring-btn". The button is the cancelButton widget, whose handler calls reset() and
      // refreshes.
      builderContext.append(" class=\"jt-button ");
      if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("btn");
      }
      builderContext.append(" ");
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("ring-btn");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Reset", new Object[0])));
      builderContext.append("</button>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // Closes the root div opened with the "main" ref path.
    builderContext.decreaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without emitting HTML. It mirrors renderTemplate's children in
   * the same order: "avatar", then "sad", then one child per applicable UserInfo when integration
   * is disabled. Adding or removing a child in renderTemplate needs the same change here so both
   * passes see the same children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    ((_FunctionTypes._void_P0_E0)() -> {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("data", this.avatarData);
      childTemplateParameters.put("editable", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit());
      childTemplateParameters.put("emailGetter", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEmailGetter());
      childTemplateParameters.put("fullNameGetter", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createFullNameGetter());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "avatar";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses the previous "avatar" child with fresh parameters, or creates one, and registers
        // it with the parent. A detached build uses the constructor that takes only parameters.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Avatar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Avatar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }).invoke();
    ((_FunctionTypes._void_P0_E0)() -> {
      // As in renderTemplate, createRefreshAvatar needs the "avatar" child that the block above
      // has just registered.
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("data", this.avatarData);
      childTemplateParameters_1.put("refreshAvatar", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createRefreshAvatar());
      childTemplateParameters_1.put("emailGetter", ((GeneralSettingsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEmailGetter());
      childTemplateParameters_1.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "sad";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 = new SelectAvatarDialog_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new SelectAvatarDialog_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    }).invoke();

    // User-info children use the same lookup key, ref name and callParam as in renderTemplate, so
    // a later render reuses what this pass created.
    if (!RingSettingsImpl.isIntegrationEnabled()) {
      for (UserInfo info : ((UserInfos) ServiceLocator.getBean("userInfos")).getInfos()) {
        if (info.showInfo((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
          ((_FunctionTypes._void_P0_E0)() -> {
            Map<String, Object> childTemplateParameters_2 = new StringHashMap();
            childTemplateParameters_2.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
            TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
            String childTemplateName_2 = info.getTemplateName();
            TemplateComponent childTemplateComponent_2;
            if (currentTemplateComponent_2 != null) {
              String childTemplateRefName = ParameterUtil.getParameterString("userInfo", info.getTemplateName());
              childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
              if (childTemplateComponent_2 == null) {
                childTemplateComponent_2 = TemplateComponent.create(childTemplateName_2, currentTemplateComponent_2, childTemplateRefName, childTemplateParameters_2);
              } else {
                childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
              }
            } else {
              childTemplateComponent_2 = TemplateComponent.create(childTemplateName_2);
              childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
            }
            childTemplateComponent_2.setRefName("userInfo");
            childTemplateComponent_2.setCallParam(info.getTemplateName());
            if (currentTemplateComponent_2 != null) {
              currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext);
          }).invoke();
        }
      }
    }
  }

  /**
   * Loads the editable state from the user entity. AvatarData is created only on the first call
   * and re-initialised with initAvatar() on every call. email and fullName are overwritten from
   * the entity, which drops anything a previous post put into them. Called on enter, on cancel and
   * after a save.
   */
  private void reset() {
    if (this.avatarData == null) {
      this.avatarData = (new AvatarData((Entity) getTemplateParameters().get("user")));
    }
    this.avatarData.initAvatar();
    this.email = (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "email", String.class, null);
    this.fullName = (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "fullName", String.class, null);
  }

  /**
   * Writes each posted field back to the user and its profile, then flushes and reloads. Values
   * are read by widget id through getLabeledInputValue, so they are what the client posted, not
   * the email and fullName fields. Reached through the save button handler, which is paired with
   * canEdit().
   */
  private void saveUnconditional() {
    // Whether fullName has pending changes on the transient entity at this point decides, at the
    // end, whether the whole tab is refreshed in addition to the info message.
    boolean nameChanged = EntityOperations.hasChanges((TransientEntity) (Entity) getTemplateParameters().get("user"), "fullName");
    PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("user"), "login", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("loginDisplay")).getWidgetId(), String.class), String.class);
    PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("user"), "fullName", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fullNameText")).getWidgetId(), String.class), String.class);
    PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("user"), "email", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("emailText")).getWidgetId(), String.class), String.class);
    // allowFromMyEmail is set on the profile entity reached through the "profile" link, unlike the
    // other fields, which are set on the user.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "allowFromMyEmail", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("allowFromMyEmail")).getWidgetId(), Boolean.class), Boolean.class);
    PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("user"), "jabberAccountName", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("jabberText")).getWidgetId(), String.class), String.class);

    // Each profile checkbox is written back through its own set(). The widget is named by "cB"
    // plus that checkbox, matching the names renderTemplate gave them.
    for (ProfileCheckBox profileCheckBox : Sequence.fromIterable(((ProfileCheckBoxes) ServiceLocator.getBean("profileCheckboxes")).getCheckBoxes())) {
      profileCheckBox.set((Entity) getTemplateParameters().get("user"), (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("cB", profileCheckBox)).getWidgetId(), Boolean.class));
    }
    // If the profile's propertiesOnTheLeft has changes, hidePropertiesOnTheLeft is also set to
    // true. When it is unchanged, the flag keeps its current value.
    if (EntityOperations.hasChanges((TransientEntity) AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "propertiesOnTheLeft")) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "hidePropertiesOnTheLeft", true, Boolean.class);
    }
    // The avatar chosen in the dialog is saved through the shared AvatarData before the flush, so
    // it goes out with the other changes.
    this.avatarData.saveAvatar();

    // The flush writes the pending changes before reset() re-reads email and fullName from the
    // entity, so the reloaded fields hold the saved values.
    DnqUtils.getCurrentTransientSession().flush();
    reset();
    // An info message is always queued, and a full refresh is added only when nameChanged is true.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab_TemplateController.User_profile_updated", new Object[0])));
    if (nameChanged) {
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
  }

  /**
   * Returns a closure over this component rather than a value, so each invoke() yields the current
   * email field, including text populated by a later post.
   */
  public _FunctionTypes._return_P0_E0<? extends String> createEmailGetter() {
    return new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return email;
      }
    };
  }

  /**
   * Returns a closure that reads the fullName field each time it is invoked, so the avatar child
   * sees the name as last reset or posted.
   */
  public _FunctionTypes._return_P0_E0<? extends String> createFullNameGetter() {
    return new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return fullName;
      }
    };
  }

  /**
   * Resolves the persistent class for the user's "profile" entity and asks whether
   * Operation.UPDATE is accessible on that profile. Each call repeats both lookups, and
   * renderTemplate calls it for many elements.
   */
  private boolean canEdit() {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(Operation.UPDATE, AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"));
  }

  /**
   * Looks up the "avatar" child when this method runs, not when the action is invoked. The
   * returned action queues a refresh of just that child.
   */
  private _FunctionTypes._void_P0_E0 createRefreshAvatar() {
    final Avatar_HtmlTemplateComponent avatar = (Avatar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("avatar");
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(avatar, HtmlTemplate.refresh(avatar));
      }
    };
  }

  /**
   * Sends a test jabber message to the given address, and does nothing without UPDATE permission.
   * The order matters: the monitor flag goes on first so the refresh shows the loader instead of
   * the link, then the ticker starts so the tab polls for the end, and only then is the message
   * rendered and sent.
   */
  private void checkJabber(String jabberAccountName) {
    if (canEdit()) {
      ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).jabberTestOn();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("sendJabberChecker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("sendJabberChecker")).getWidgetId(), this.jabberCheckerInterval));
      // Captures the request's BeanContainer for the send callbacks, which put it back before
      // looking up beans and remove it in finally.
      final BeanContainer beanContainer = WebLocalScope.getContainer();
      String jabberTemplateId = ((TestNotification) ServiceLocator.getBean("testNotification")).getTemplateId(NotificationComponentType.JABBER_BODY);
      // The body is rendered from TestNotification data for this user with the JABBER_BODY
      // template. It is held in a one-element final array and read into messageText before
      // sending.
      final String[] jabberBody = new String[]{((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(((TestNotification) ServiceLocator.getBean("testNotification")).createData((Entity) getTemplateParameters().get("user"), null).getRootMap(), jabberTemplateId)};

      final JabberMessageBuilder builder = new JabberMessageBuilder(new JabberSendAdapter() {
        @Override
        public void ok(final String[] recipients) {
          // After the adapter's own handling, the callback turns the jabber test off and queues a
          // success message. The next checker tick then sees the flag cleared, refreshes and
          // stops.
          super.ok(recipients);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
            Widget.addCommandResponseSafe(GeneralSettingsTab_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(GeneralSettingsTab_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab_TemplateController.Test_jabber_message_has_been_sent", new Object[0])));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }
        }

        @Override
        public void error(final Exception exception) {
          // On failure the flag is cleared the same way. An error naming the address that was
          // tried is shown, with 10000 as the last showErrorMessage argument.
          super.error(exception);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
            Widget.addCommandResponseSafe(GeneralSettingsTab_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(GeneralSettingsTab_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab.Can_t_send_jabber_message_to_{0}_Please_verify_address_or_ask_application_administrator_to_check_notification_settings", new Object[]{jabberAccountName}), 10000));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
      );
      builder.setService((JabberService) ServiceLocator.getBean("jabberService"));
      // The only recipient is the address received with the methodCall_checkJabber event.
      builder.addTo(jabberAccountName, null);
      String messageText = jabberBody[0];
      builder.setText(messageText, true);
      builder.send();//Notification success or fail
    }
  }

  /**
   * Email counterpart of checkJabber. It follows the same order of flag, refresh, ticker start,
   * then render and send, and also renders a subject.
   */
  private void checkEmail(String email) {
    if (canEdit()) {
      ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).mailTestOn();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("sendMailChecker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("sendMailChecker")).getWidgetId(), this.mailCheckerInterval));
      final BeanContainer beanContainer = WebLocalScope.getContainer();

      // One NotificationData is created and used for both the EMAIL_SUBJECT and EMAIL_BODY
      // templates.
      NotificationData data = ((TestNotification) ServiceLocator.getBean("testNotification")).createData((Entity) getTemplateParameters().get("user"), null);

      String subjectTemplateId = ((TestNotification) ServiceLocator.getBean("testNotification")).getTemplateId(NotificationComponentType.EMAIL_SUBJECT);
      final String[] subject = new String[]{((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(data.getRootMap(), subjectTemplateId)};

      String emailTemplateId = ((TestNotification) ServiceLocator.getBean("testNotification")).getTemplateId(NotificationComponentType.EMAIL_BODY);
      final String[] body = new String[]{((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(data.getRootMap(), emailTemplateId)};


      MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
        @Override
        public void ok(final String[] recipients) {
          // The callbacks mirror checkJabber: put back the captured container, call mailTestOff,
          // queue a message, and remove the container in finally.
          super.ok(recipients);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
            Widget.addCommandResponseSafe(GeneralSettingsTab_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(GeneralSettingsTab_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab_TemplateController.Test_email_has_been_sent", new Object[0])));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }
        }

        @Override
        public void error(final Exception exception) {
          super.error(exception);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
            // The error message names the email parameter captured by the adapter, which is the
            // address sent with the event, not necessarily the stored one.
            Widget.addCommandResponseSafe(GeneralSettingsTab_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(GeneralSettingsTab_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab.Can_t_send_email_to_{0}", new Object[]{email}), 10000));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
      );
      builder.setService((MailingService) ServiceLocator.getBean("mailingService"));
      // Here email is the method parameter, which shadows the field of the same name. The message
      // goes to the address received with the event.
      builder.addTo(email, null);
      String messageText = body[0];
      builder.setText(messageText, true);
      // The subject comes from its own rendered template, separate from the body.
      builder.setSubject(subject[0]);
      builder.send();//Notification success or fail
    }
  }

  /**
   * Localized title shared by the change-password link and the change-password button.
   */
  private String getChangePaswordTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsTab.Change_Password", new Object[0]);
  }

}
