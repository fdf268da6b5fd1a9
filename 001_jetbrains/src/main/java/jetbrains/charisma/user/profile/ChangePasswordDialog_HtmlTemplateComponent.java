/*
 * Renders and drives a password-change dialog for the user entity passed in the template parameter
 * "user", and stores the new password when the save event arrives. onEnter reads the user's
 * profile flag shouldChangePassword into isForcedChange and derives hostedFirstStart from it.
 * renderTemplate then uses both fields to leave out the close link, the Cancel button and the
 * old-password field. showDlg refreshes and opens the dialog and moves focus to its first field.
 * updateNewPassword runs its checks in a fixed order and stops at the first failing field;
 * otherwise it saves the hashed password, clears the flag and may call the onSuccessfulSave
 * callback and an autologin. isOldPasswordOk checks the typed password either against a stored
 * SHA-256 value or by a login through the ringAuthClient bean, chosen by
 * RingSettingsImpl.isIntegrationEnabled().
 */
package jetbrains.charisma.user.profile;

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.installation.AutologinToRingUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.password.PasswordRestoreTokenImpl;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Dialog state lives in two fields set by onEnter. Everything else reads the template parameters
 * "user", "allowRegularUiUpdate" and "onSuccessfulSave", so the parameter map must hold these keys
 * before rendering or saving. Client events reach this class through the handlers registered in
 * initEventHandlers.
 */
public class ChangePasswordDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Copied from the profile's shouldChangePassword when the component is entered. When true, the
   * dialog cannot be dismissed: no close link or Cancel button is rendered and
   * tryEscapeWithoutChanges shows an error. A successful save clears the stored flag and calls
   * onSuccessfulSave.
   */
  private boolean isForcedChange;
  /**
   * True only when the change is forced and the dialog's user equals userService.getRoot(). It
   * removes the old-password field and both old-password checks, and after a save it triggers a
   * session flush and an autologin with the new password.
   */
  private boolean hostedFirstStart;

  /**
   * Each constructor passes a null controller or a null parent to the base class. The last two
   * constructors fix the template name to "ChangePasswordDialog".
   */
  public ChangePasswordDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangePasswordDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChangePasswordDialog_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangePasswordDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Builds a root-level dialog with no action controller and no parent, using the given parameter
   * map as its template parameters.
   */
  public ChangePasswordDialog_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "ChangePasswordDialog", templateParameters);
  }

  public ChangePasswordDialog_HtmlTemplateComponent() {
    super(null, null, "ChangePasswordDialog");
  }

  /**
   * Registers three handlers: a click on the restorePassword link, plus two named method-call
   * events that route client requests to updateNewPassword and tryEscapeWithoutChanges.
   */
  protected void initEventHandlers() {
    // The click handler is built with two functions: an action and a Boolean predicate. The
    // predicate compares the dialog's user with the current resident, which is the same test the
    // renderer applies before emitting the restore link.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("restorePassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A restore token is created only when the user's email is non-null and non-empty.
        // Otherwise an error message is added to the response and no token is built.
        if (isNotEmpty((String) PrimitiveAssociationSemantics.get((Entity) ChangePasswordDialog_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "email", String.class, null))) {
          // The new token entity belongs to the dialog's user. Its persistent-class instance then
          // sends the instructions, and an info message confirms that they went to the user's
          // email.
          Entity restoreToken = PasswordRestoreTokenImpl.constructor((Entity) ChangePasswordDialog_HtmlTemplateComponent.this.getTemplateParameters().get("user"));
          ((PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(restoreToken, "PasswordRestoreToken")).sendPasswordRestoreInstructions(restoreToken);
          Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ChangePasswordDialog_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.Password_restore_instructions_sent_to_your_email", new Object[0])));
        } else {
          Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ChangePasswordDialog_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.Your_email_is_empty", new Object[0])));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Returns true only when the dialog edits the password of the user who is currently logged
      // in.
      public Boolean invoke() {
        return EntityOperations.equals((Entity) ChangePasswordDialog_HtmlTemplateComponent.this.getTemplateParameters().get("user"), CurrentUserResidence.getResident());
      }
    }));
    // Each event path name maps one-to-one onto a public method of this class, so renaming a
    // method means changing the matching string.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateNewPassword")) {
      public void handle() {
        ChangePasswordDialog_HtmlTemplateComponent.this.updateNewPassword();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_tryEscapeWithoutChanges")) {
      public void handle() {
        ChangePasswordDialog_HtmlTemplateComponent.this.tryEscapeWithoutChanges();
      }
    });
  }

  /**
   * Must run before renderTemplate, showDlg and updateNewPassword, because all of them read
   * isForcedChange, hostedFirstStart or the allowRegularUiUpdate default set here.
   */
  protected void onEnter() {
    // renderTemplate casts allowRegularUiUpdate straight to a primitive boolean, so a missing key
    // would throw NullPointerException during rendering. Storing false here prevents that and
    // selects the older button classes.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // The Boolean result is unboxed into a primitive field, so the profile linked to the user must
    // yield a non-null shouldChangePassword value.
    isForcedChange = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "shouldChangePassword", Boolean.class, null);
    // The && short-circuits, so the root user is looked up only for a forced change. For example,
    // forced and root gives true, while a root user who is not forced, or a forced non-root user,
    // gives false.
    hostedFirstStart = isForcedChange && EntityOperations.equals((Entity) getTemplateParameters().get("user"), ((UserService) ServiceLocator.getBean("userService")).getRoot());
  }

  /**
   * Writes the dialog markup into builderContext: the tool bar, the title, the optional
   * old-password block, the two new-password fields and a footer with the buttons. Each
   * increaseIndent is matched by a decreaseIndent before the matching closing tag.
   */
  protected void renderTemplate(Map<String, Object> __rootComponentTemplateParams__, final TBuilderContext builderContext) {
    // The outer element id is derived from the labeled input name changePasswordDlg and registered
    // as the refresh target. If tryRenderHidden reports that it handled the call, nothing else is
    // written.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changePasswordDlg")});
    setRefreshElementId(id);
    if (tryRenderHidden(__rootComponentTemplateParams__, builderContext, id)) {
      return;
    }
    // The cn attribute carries the component's ref path for each named widget. The same names
    // ("changePasswordDlg", "oldPassword", "newPassword1" and so on) are passed to getWidget
    // elsewhere in this class.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changePasswordDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changePasswordDlg")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An empty anchor named getFocus is written before the close link. It has no text and only a
    // javascript:void(0) href.
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    // The close link is written only when the change is not forced, so a forced dialog has no
    // close control.
    if (!(isForcedChange)) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeChangePasswordDlg"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeChangePasswordDlg")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialog-close\"");
      builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The title text is written by the localizer directly into the builder, not appended as an
    // escaped string.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePasswordDialog.Change_password", builderContext, new Object[0]);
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
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The old-password block appears only when the dialog edits the current resident's own
    // password and hostedFirstStart is false. An administrator editing another user sees only the
    // two new-password fields, which matches the checks in updateNewPassword.
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && !((ChangePasswordDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hostedFirstStart) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("oldPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPasswordLabel")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title uses the resident's name with login, since this block is shown only when the
      // resident is the dialog's user. The name is HTML-escaped, and the whole localized string is
      // escaped again.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog.Current_password_for_{0}", new Object[]{builderContext, HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleNameWithLogin(CurrentUserResidence.getResident()))})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword")}));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePasswordDialog.Old_Password", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name comes from the labeled input name of oldPassword. updateNewPassword reads
      // the submitted value back through the widget of the same name.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("oldPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // The field value is taken from any posted parameter of the same name and registered with
      // the component. It is passed through wrapPasswordValue and then HTML-escaped before being
      // placed in the attribute.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The restore-e-mail link is offered only when the notificationsConfig bean has enableSmtp
      // set. The user check repeats the condition of the enclosing block. The unboxing requires
      // enableSmtp to resolve to a non-null Boolean.
      if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null)) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePasswordDialog.Forgot_password_{Send_password_restore_e-mail}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restorePassword"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restorePassword")})));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePasswordDialog.Send_password_restore_e-mail", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }});
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The new password field and its confirmation are always rendered, whoever is editing and
    // whether or not the change is forced.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword1Label"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1Label")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // Unlike the old-password label, this title names the dialog's user, not the resident, because
    // the field may set another user's password.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog.New_password_for_{0}", new Object[]{builderContext, HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleNameWithLogin((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePasswordDialog.New_Password", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword1"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // Same value handling as the old-password input: the posted value of newPassword1 is
    // registered, wrapped and escaped.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1"), true, new Object[0]), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The confirmation field newPassword2 is read only to compare with newPassword1 in
    // updateNewPassword; its own value is never stored.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword2Label"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2Label")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog.New_password_confirmation_for_{0}", new Object[]{builderContext, HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleNameWithLogin((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePasswordDialog.Confirm_New_Password", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2"), true, new Object[0]), false))));
    builderContext.append("\"/>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The footer holds the Save button and, unless the change is forced, the Cancel button.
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
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passOk")})));
    builderContext.append("\"");
    // The class list depends on allowRegularUiUpdate. With false the attribute becomes "jt-button
    // submit-btn  " and with true it becomes "jt-button  ring-btn ring-btn_blue". The fixed spaces
    // stay either way.
    builderContext.append(" class=\"jt-button ");
    // The cast to a primitive boolean relies on onEnter having stored a default for a missing key.
    if (!((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("submit-btn");
    }
    builderContext.append(" ");
    if (((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-btn");
    }
    builderContext.append(" ");
    if (((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-btn_blue");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // The Save label is HTML-escaped text from the General.Save message, not markup written by the
    // localizer.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // Cancel is left out for a forced change, the same way as the close link in the tool bar.
    if (!(isForcedChange)) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passCancel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passCancel")})));
      builderContext.append("\"");
      // With allowRegularUiUpdate false the Cancel button gets "jt-button btn " and with true it
      // gets "jt-button  ring-btn", without the blue variant used by Save.
      builderContext.append(" class=\"jt-button ");
      if (!((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("btn");
      }
      builderContext.append(" ");
      if (((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("ring-btn");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
      builderContext.append("</button>");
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
   * Queues a refresh of this component, then a command making the changePasswordDlg dialog
   * visible, then a script that focuses one input. The commands are added in this order, and all
   * of them rely on onEnter having run.
   */
  public void showDlg() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("changePasswordDlg", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg", new Object[0])).getWidgetId(), true));
    // When the resident edits their own password, focus goes to oldPassword; otherwise it goes to
    // newPassword1, the first field rendered for another user.
    if (EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user")))) {
      // The script has the form cr.findGlobal("<widget id>", []).focus(); and the id is escaped
      // through JsStringUtil.stringLiteral so it stays a valid JavaScript string literal.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "oldPassword"))));
          b.append("\", []).focus();");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
    } else {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "newPassword1"))));
          b.append("\", []).focus();");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Checks run in a fixed order, and the first failure adds one highlight script for the offending
   * field and returns without saving. The order is: non-empty new password, matching confirmation,
   * old password present, old password correct, permission to edit another user. Only when every
   * branch is passed is anything written.
   */
  public void updateNewPassword() {
    // Both values are read up front. oldPassword may be null or empty when its field was not
    // rendered, which the later branches allow for through the resident and hostedFirstStart
    // tests.
    String newPassword = (String) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("newPassword1", new Object[0])).getWidgetId(), String.class);
    String oldPassword = (String) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("oldPassword", new Object[0])).getWidgetId(), String.class);
    // Null and "" both count as empty. The highlight targets newPassword1 and shows the
    // "Can_t_be_empty" message.
    if (newPassword == null || newPassword.length() == 0) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "newPassword1"))));
          b.append("\", []).highlight(\"");
          b.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.Can_t_be_empty", new Object[0])));
          b.append("\");");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
      return;
    } else if (areNotEqual(newPassword, ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("newPassword2", new Object[0])).getWidgetId(), String.class))) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "newPassword2"))));
          b.append("\", []).highlight(\"");
          b.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.Doesn_t_match_New_password", new Object[0])));
          b.append("\");");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
      return;
    } else if (EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user"))) && (oldPassword == null || oldPassword.length() == 0) && !(hostedFirstStart)) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "oldPassword"))));
          b.append("\", []).highlight(\"");
          b.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required", new Object[0])));
          b.append("\");");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
      return;
    } else if (EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user"))) && !(hostedFirstStart) && !(isOldPasswordOk(oldPassword))) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "oldPassword"))));
          b.append("\", []).highlight(\"");
          b.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.Wrong_old_password", new Object[0])));
          b.append("\");");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
      return;
    } else if (!(EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user")))) && !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_USER, CurrentUserResidence.getResident()))) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "newPassword1"))));
          b.append("\", []).highlight(\"");
          b.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.You_have_no_permission_to_change_others_passwords", new Object[0])));
          b.append("\");");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
      return;
    } else {
      // The password is stored through setHashed on the dialog's user, not the resident. The
      // forced flag is then cleared so the profile no longer demands a change.
      PrimitiveAssociationSemantics.setHashed(((Entity) getTemplateParameters().get("user")), "password", newPassword);
      if (isForcedChange) {
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "shouldChangePassword", Boolean.valueOf(false), Boolean.class);
      }
      // Hides the dialog and shows a default info message. These commands are queued before the
      // onSuccessfulSave callback runs.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("changePasswordDlg", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg", new Object[0])).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.Password_updated", new Object[0])));
      // For a forced change the onSuccessfulSave parameter must hold a no-argument function, since
      // it is cast and invoked without a null check.
      if (isForcedChange) {
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onSuccessfulSave")).invoke();
        if (hostedFirstStart) {
          // The transient session is flushed so the new hash and the cleared flag are written
          // before the login form, which carries the plain new password, is sent on.
          DnqUtils.getCurrentTransientSession().flush();
          // The login form targets the "Projects" template URI with suggestLanguageChange=true. It
          // uses the user's login, defaulting to "<no user>", together with the new password just
          // set.
          AutologinToRingUtil.sendLoginFormToHub(this, UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[]{new QueryParameter("suggestLanguageChange", Boolean.valueOf(true), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}), (String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("user")), "login", String.class, "<no user>"), newPassword);
        }
      }
    }
  }

  /**
   * Always checks against the current resident, not the dialog's user. That matches its only
   * caller, which invokes it only when the two are equal.
   */
  public boolean isOldPasswordOk(String oldPassword) {
    if (!(RingSettingsImpl.isIntegrationEnabled())) {
      // Without integration, the SHA-256 of the typed password is compared with the stored
      // password property. areEqual makes a null stored value yield false instead of throwing.
      return areEqual(MessageDigestUtil.sha256(oldPassword), PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "password", String.class, null));
    }
    // With integration, the resident's login and the typed password are sent to ringAuthClient. An
    // OAuth2TokenLoadException means the password is wrong and yields false; any other exception
    // propagates to the caller.
    try {
      ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).login(new LoginContext((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "login", String.class, "<no user>"), oldPassword));
    } catch (OAuth2TokenLoadException ex) {
      return false;
    }
    return true;
  }

  /**
   * Called from the client's escape event. A forced change keeps the dialog open and shows an
   * error; otherwise the dialog is hidden and no field is read or saved.
   */
  public void tryEscapeWithoutChanges() {
    if (isForcedChange) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangePasswordDialog_TemplateController.You_have_no_permission_to_use_this_account_before_you_change_password", new Object[0])));
    } else {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("changePasswordDlg", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg", new Object[0])).getWidgetId(), false));
    }
  }

  /**
   * Null and "" return false. Any string with at least one character, even a single space, returns
   * true.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Null-safe inequality: two nulls give false, null against a non-null value gives true, and
   * otherwise the first argument's equals decides. For example "a" and "a" give false.
   */
  private static boolean areNotEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  /**
   * Null-safe equality: two nulls give true, a null first argument against a non-null value gives
   * false, and otherwise the first argument's equals decides.
   */
  private static boolean areEqual(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
