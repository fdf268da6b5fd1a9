/*
 * Renders a modal change-password dialog for the user entity held in the "user" template
 * parameter, and handles its server-side events. renderTemplate writes the dialog markup. The
 * old-password field and the restore-mail link are written only when that user is the current
 * resident, meaning someone editing their own account. showDlg refreshes the component, shows the
 * dialog and focuses its first input. updateNewPassword reads the labeled inputs and checks them
 * in a fixed order: it either highlights one field with a message, or stores the hashed password,
 * commits, hides the dialog and reports success. Both action methods run inside a transaction from
 * the per-request executor, and handlers registered in initEventHandlers route client events to
 * them.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.core.crypto.MessageDigestUtil;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.user.password.PasswordRestoreTokenImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every branch below reads the dialog's target user from the template parameters under the key
 * "user" and casts it to Entity, so callers must supply that entry before rendering or dispatching
 * events.
 */
public class ChangePasswordDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child component with no action controller; the parameters are given at construction instead of
   * through setTemplateParameters.
   */
  public ChangePasswordDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child component with no controller and no initial parameters; getTemplateComponent uses this
   * form and sets the parameters right after.
   */
  public ChangePasswordDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level component driven by an action controller, with no parent component.
   */
  public ChangePasswordDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangePasswordDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root instance with neither controller nor parent, always under the fixed template name
   * "ChangePasswordDialog".
   */
  public ChangePasswordDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangePasswordDialog", templateParameters);
  }

  /**
   * Parameterless root instance under the fixed template name; getTemplateComponent falls back to
   * it when the builder has no current component.
   */
  public ChangePasswordDialog_HtmlTemplateComponent() {
    super(null, null, "ChangePasswordDialog");
  }

  /**
   * Registers three handlers: a click on the "restorePassword" widget, and two method-call event
   * paths whose names must match what the client sends ("methodCall_showDlg",
   * "methodCall_updateNewPassword").
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("restorePassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // isNotEmpty treats a null email and an empty one alike, so a user with no email attribute
        // takes the error branch and no token is created.
        if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(((Entity) ChangePasswordDialog_HtmlTemplateComponent.this.getTemplateParameters().get("user")), "email", String.class, null))) {
          // Builds a restore token for the dialog's user, passing null as the second argument of
          // the constructor.
          Entity restoreToken = PasswordRestoreTokenImpl.constructor(((Entity) ChangePasswordDialog_HtmlTemplateComponent.this.getTemplateParameters().get("user")), null);
          // Commits the new token mid-transaction before the instructions are sent, so the mail
          // step works with a token already written to the store.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          ((PasswordRestoreTokenImpl) DnqUtils.<PasswordRestoreTokenImpl>getPersistentClassInstance(restoreToken, "PasswordRestoreToken")).sendPasswordRestoreInstructions(restoreToken);
          // The confirmation is queued as a command response on this component rather than
          // returned, so it reaches the client with the rest of the event's output.
          Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ChangePasswordDialog_HtmlTemplateComponent.this, "Password restore instructions sent to your email."));
        } else {
          Widget.addCommandResponseSafe(ChangePasswordDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ChangePasswordDialog_HtmlTemplateComponent.this, "Your email is empty!"));
        }
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // Supplies the handler's Boolean as "the dialog's user is the current resident", the same
      // test renderTemplate uses to decide whether the restore link is written at all.
      public Boolean invoke() {
        return EntityOperations.equals(((Entity) ChangePasswordDialog_HtmlTemplateComponent.this.getTemplateParameters().get("user")), CurrentUserResidence.getResident());
      }

    }));
    // Dispatches the "methodCall_showDlg" event path to showDlg; renaming either side breaks the
    // client call.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {

      @Override
      public void handle() {
        ChangePasswordDialog_HtmlTemplateComponent.this.showDlg();
      }

    });
    // Dispatches the "methodCall_updateNewPassword" event path to updateNewPassword, which runs
    // the validation and the save.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateNewPassword")) {

      @Override
      public void handle() {
        ChangePasswordDialog_HtmlTemplateComponent.this.updateNewPassword();
      }

    });
  }

  /**
   * showDlg and updateNewPassword both take this executor from the field to open, reuse and close
   * their transaction, so it must be set before either runs.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  /**
   * Writes the dialog as nested divs, starting with a tools bar (focus and close anchors) and a
   * title. Next comes a centered form panel with the password field pairs, and last a
   * right-aligned south panel with Save and Cancel buttons.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The element id comes from the "id" parameter lookup, with the labeled input name of
    // changePasswordDlg as the second argument; the same value is registered as the refresh
    // target, so HtmlTemplate.refresh in showDlg replaces this element.
    id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changePasswordDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, nothing further is written for
    // this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each tag is written as indent, text, then newline. Every increaseIndent is paired with a
    // decreaseIndent when its element closes, and an unbalanced change would shift the indentation
    // of all later output.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changePasswordDlg"));
    builderContext.append("\"");
    // addTemplateParamAttributes is called after each cn attribute, so every element carrying a
    // ref path also carries the template-parameter attributes the component adds.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before being written. The same pattern is
    // used for every widget below, each with its own labeled name.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changePasswordDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel pswDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Two anchors with href "javascript:void(0)" sit in the tools bar; their ids derive from the
    // labeled names "getFocus" and "closeChangePasswordDlg".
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeChangePasswordDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeChangePasswordDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The title text is fixed and written unescaped because it holds no dynamic data.
    builderContext.append("<div class=\"jt-panel-title\">Change password</div>");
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
    // The old-password pair is written only when the dialog's user equals the current resident.
    // When a privileged user edits someone else, only the two new-password fields appear, and
    // updateNewPassword applies the same test to decide whether an old password is required.
    if (EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), CurrentUserResidence.getResident())) {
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
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title uses the current resident's visible name with login; inside this branch that
      // resident is the dialog's user, so it names the account being changed.
      builderContext.append(HtmlStringUtil.html("Current password for " + ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleNameWithLogin(CurrentUserResidence.getResident())));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Old Password");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The input's name is the HTML-escaped labeled name of "oldPassword", which ties the
      // submitted value to the widget id that updateNewPassword reads back.
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("oldPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // The value attribute is filled from registerInputValue for the field's labeled name and
      // HTML-escaped before it goes into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oldPassword")), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Repeats the enclosing test, so within this block it holds whenever the outer one did; the
      // restore link therefore appears only where the click handler's Boolean is also true.
      if (EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("Forgot password?");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restorePassword"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restorePassword"))));
        builderContext.append("\"");
        // The link's id derives from "restorePassword", the widget whose click event
        // initEventHandlers binds to the restore-token action.
        builderContext.append(" href=\"javascript:void(0)\">Send password restore e-mail</a>");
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
    }
    // The new-password pair is written for every viewer, whether they edit their own account or
    // another user's.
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1Label"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // Unlike the old-password title, this names the dialog's user rather than the current
    // resident; the two differ when someone changes another user's password.
    builderContext.append(HtmlStringUtil.html("New password for " + ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "User")).getVisibleNameWithLogin(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1")));
    builderContext.append("\">New Password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword1"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // Filled the same way as the old-password value: the registered input value for the labeled
    // name, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword1")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The confirmation pair ("newPassword2") is compared with "newPassword1" in updateNewPassword,
    // and a mismatch highlights this field.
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2Label"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title again names the dialog's user, built from the same persistent User instance lookup
    // as the new-password title.
    builderContext.append(HtmlStringUtil.html("New password confirmation for " + ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "User")).getVisibleNameWithLogin(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2")));
    builderContext.append("\">Confirm New Password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newPassword2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newPassword2")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Four closing divs end the fieldset area, the panel content, the panel and the centered
    // block, in the reverse of the order they were opened.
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
    // The south bar holds the Save and Cancel buttons, identified by the labeled names "passOk"
    // and "passCancel".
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
    // Each button gets its ref path, template attributes and a checked, escaped id, following the
    // same pattern as the inputs.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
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
    // The final decreaseIndent and closing div end the outer dialog element, returning the indent
    // to the level it had on entry.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Shows the dialog inside the executor's transaction. If the thread already runs inside the
   * executor's session, the call joins it. Otherwise prolog opens a session, start begins work,
   * and epilog closes it in the finally block.
   */
  public void showDlg() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Example: when updateNewPassword or another action on the same executor session is already
    // running, getThreadSession equals getSession, so useExec is false and no nested prolog, start
    // or epilog happens.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // The refresh is queued first and re-renders the element whose id was set in renderTemplate,
      // so the old-password block matches the current viewer before the dialog is made visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // The dialog widget is looked up by the "changePasswordDlg" labeled name, and a
      // setVisible(true) command for its widget id is attached to it.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("changePasswordDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg")).getWidgetId(), true));
      // Focus goes to the old-password input only when the viewer edits their own account, because
      // that is the only case in which renderTemplate writes it; otherwise the first new-password
      // input receives focus.
      if (EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user")))) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Builds the script cr.findGlobal("<id>", []).focus(). The widget id goes through
            // stringLiteral so it can sit inside the double-quoted script string.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("oldPassword").getWidgetId()));
            builderContext.append("\", []).focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("newPassword1").getWidgetId()));
            builderContext.append("\", []).focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction this call opened; a joined session is left for its
      // owner to close.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Validates and saves the new password inside the same join-or-open transaction pattern as
   * showDlg. Each failed check adds one highlight script for a single field and ends the method
   * without writing anything.
   */
  public void updateNewPassword() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Both values are read up front. oldPassword is consulted only in branches where the
      // dialog's user is the current resident, which is exactly when its field was rendered.
      String newPassword = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("newPassword1")).getWidgetId(), String.class);
      String oldPassword = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("oldPassword")).getWidgetId(), String.class);
      // The checks run in order and only the first failing one is reported. Example: an empty new
      // password combined with a wrong old password yields only "Can't be empty" on newPassword1.
      if (StringUtils.isEmpty(newPassword)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("newPassword1").getWidgetId()));
            builderContext.append("\", []).highlight(\"Can't be empty\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else if (!ObjectUtils.equals(newPassword, ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("newPassword2")).getWidgetId(), String.class))) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("newPassword2").getWidgetId()));
            builderContext.append("\", []).highlight(\"Doesn't match New password\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else if (EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user"))) && StringUtils.isEmpty(oldPassword)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("oldPassword").getWidgetId()));
            builderContext.append("\", []).highlight(\"Required\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else if (EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user"))) && !ObjectUtils.equals(MessageDigestUtil.sha256(oldPassword), ((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "password", String.class, null)))) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("oldPassword").getWidgetId()));
            builderContext.append("\", []).highlight(\"Wrong old password\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else if (!EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("user"))) && !((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_USER, CurrentUserResidence.getResident())) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("newPassword1").getWidgetId()));
            builderContext.append("\", []).highlight(\"You have no permission to change others passwords\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        // setHashed writes the new value to the dialog's user rather than to the resident. The
        // commit follows right away, so the password is persisted before the dialog is hidden and
        // the success message is queued.
        PrimitiveAssociationSemantics.setHashed(((Entity) getTemplateParameters().get("user")), "password", newPassword);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("changePasswordDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("changePasswordDlg")).getWidgetId(), false));
        // The info message is shown with a 3000 display argument; the dialog widget itself was
        // already told to hide.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Password updated", 3000));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses the child component of the same template name left from the previous render, if there
   * is one, so its state carries across re-renders; otherwise a new child is created. With no
   * current component, a root instance under the fixed name "ChangePasswordDialog" is made and
   * templateName is ignored. The parameters are replaced in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ChangePasswordDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ChangePasswordDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
