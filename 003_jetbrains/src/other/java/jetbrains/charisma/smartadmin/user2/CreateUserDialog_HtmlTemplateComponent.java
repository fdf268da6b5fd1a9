/*
 * Renders a "Create User" dialog as indented HTML and handles its three client events: show,
 * submit and cancel. renderTemplate writes the panel, with a Credentials fieldset (login,
 * force-change checkbox, password, confirmation) and an Other fieldset (full name, email, jabber),
 * and each input echoes the value returned by registerInputValue. showDlg stores the caller's
 * callback in the template variables under "onUserCreated", then refreshes, loads and shows the
 * dialog and focuses the login field. submit checks rights and inputs in a fixed order, builds and
 * commits a new user entity, hands it to that stored callback and hides the dialog, so it expects
 * showDlg to have stored a callback first. Each event method runs inside the same transaction
 * pattern: it joins the current session when that session belongs to this component's executor,
 * and otherwise opens, starts and closes its own.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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
 * Template component for the create-user dialog; its markup comes from renderTemplate and its
 * behaviour from the handlers registered in initEventHandlers.
 */
public class CreateUserDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component form with explicit parameters; the action controller is passed as null, so the
   * component works under its parent rather than a controller of its own.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child-component form without template parameters; getTemplateComponent uses this one and sets
   * the parameters afterwards.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form bound to an action controller, with no parent component.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form that passes both an action controller and a parent component through to the base
   * class unchanged.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone form with parameters, which fixes the template name to "CreateUserDialog" instead
   * of taking it from the caller.
   */
  public CreateUserDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateUserDialog", templateParameters);
  }

  /**
   * Stand-alone form with neither parameters nor parent, also named "CreateUserDialog";
   * getTemplateComponent uses it when no template is being rendered.
   */
  public CreateUserDialog_HtmlTemplateComponent() {
    super(null, null, "CreateUserDialog");
  }

  /**
   * Ties each event path built by getEventPath to one public method, so a client event named
   * methodCall_submit ends in submit() and so on; only showDlg receives an argument from the
   * request.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        // The callback is read from the event parameter "__param___onUserCreated" and typed as a
        // one-argument function over Entity; whatever comes back, null included, is passed
        // straight to showDlg.
        CreateUserDialog_HtmlTemplateComponent.this.showDlg(
          ControllerOperations.<_FunctionTypes._void_P1_E0<? super Entity>>getEventParameter("__param___onUserCreated", _FunctionTypes._void_P1_E0.class)
        );
      }
    });
    // submit takes no event parameters; it reads every field value from the dialog's widgets
    // itself.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        CreateUserDialog_HtmlTemplateComponent.this.submit();
      }
    });
    // cancel also takes no parameters and only hides the dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        CreateUserDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * The executor set here is the one each event method checks against the thread's session, to
   * decide whether it joins that session or opens its own through prolog and epilog.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Writes the dialog markup in document order; every element that needs an identity gets a cn
   * attribute with its ref path, the template parameter attributes, and an id from checkId,
   * escaped with HtmlStringUtil.html.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root id is the "id" parameter when one is supplied, and otherwise falls back to the full
    // labeled name of createUserDialog; recording it as the refresh element id lets later refresh
    // responses find and replace this root element.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserDialog"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled rendering, the method returns before
    // writing anything, so none of the markup below is produced in that case.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Indentation is tracked by hand: each increaseIndent after an opening tag is matched by a
    // decreaseIndent before its closing tag, so any element added or removed needs both calls
    // moved together.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same default name as the refresh id above, so a caller-supplied "id"
    // parameter and the id attribute written here can line up.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel createUserDlg jt-dialog\"");
    // The dialog width is fixed at 400 pixels inline, outside any stylesheet.
    builderContext.append(" style=\"width: 400px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The tools strip holds two empty anchors with javascript:void(0) links: one carrying the
    // getFocus name and one for closing the dialog; neither has any behaviour attached in this
    // markup.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeCreateUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeCreateUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The title text is fixed and not taken from any parameter.
    builderContext.append("<div class=\"jt-panel-title\">Create User</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A full-width centre block holds the "main" panel, which wraps both fieldsets.
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Credentials</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The jt-fieldset-required class marks the login, password and confirmation pairs; full name,
    // email and jabber pairs below lack it, which matches submit checking only login and password.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" style=\"\"");
    builderContext.append(" for=\"");
    // The label's for attribute comes from the login input's full labeled name through
    // getParameterString, so clicking the label targets the login input when both resolve to the
    // same id.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
    builderContext.append("\">Login:</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the input's full labeled name, so the submitted value arrives under
    // the same key that registerInputValue is given when the value is echoed back.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    // Login and full name are both capped at UserImpl.MAX_FIELD_LENGTH in the browser; email and
    // jabber inputs carry no maxlength.
    builderContext.append(HtmlStringUtil.html(UserImpl.MAX_FIELD_LENGTH));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value shown is whatever registerInputValue returns for this input's name, with a null
    // current value, escaped for HTML, so a re-render can show previously entered text instead of
    // a blank field.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forceChange"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forceChange"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forceChange"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is written as checked only when InputUtil.toBoolean turns the registered value
    // for forceChange into true; any other result leaves the attribute out and the box unchecked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forceChange")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forceChangeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forceChangeLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forceChange")));
    // This label names the forceChange checkbox; submit stores that checkbox's value as the
    // profile's shouldChangeLogin flag.
    builderContext.append("\">Force change on first start</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    // Password label; the input that follows is type password, yet it still echoes its registered
    // value into the value attribute like the text inputs.
    builderContext.append("\">Password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // Password values go through the same registerInputValue path as every other field, so on
    // re-render the stored text is written back into the page.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmPasswordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPasswordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")));
    builderContext.append("\">Confirm password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmPassword"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // The confirmation field mirrors the password field; submit compares the two values before it
    // checks that the password is non-empty.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Second fieldset for optional contact data; submit copies these three values onto the new
    // user without checking them.
    builderContext.append("<h5 class=\"jt-fieldset-title\">Other</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" style=\"\"");
    builderContext.append(" for=\"");
    // The full name label is linked to its input the same way as the login label, through the
    // input's full labeled name.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName")));
    builderContext.append("\">Full name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    builderContext.append(HtmlStringUtil.html(UserImpl.MAX_FIELD_LENGTH));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("emailLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("emailLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The email label is linked to the email input in the same way; the input is a plain text
    // field with no format check here.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email")));
    builderContext.append("\">E-mail</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("email"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The jabber field is stored by submit under the property jabberAccountName.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber")));
    builderContext.append("\">Jabber</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabber"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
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
    // The south bar, right-aligned, holds the OK and Cancel buttons in that order.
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
    // The buttons carry only a cn path, template parameter attributes, an id and a class; no event
    // handler is written in this markup.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserCancel"))));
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the root dialog div, returning indentation to the level it had when the method
    // started.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Stores the callback, then queues four client commands in order: refresh this template, load
   * it, make the createUserDialog widget visible, and focus the login input.
   */
  public void showDlg(final _FunctionTypes._void_P1_E0<? super Entity> _onUserCreated) {
    ITransactionExecutor $exec$17 = executor;
    TransientStoreSession $tran$17 = $exec$17.getThreadSession();
    boolean $useExec$17;
    // A new transaction is opened only when the thread has no session or has one that is not this
    // executor's; otherwise the method joins the running session, and the flag records which case
    // applied for the catch and finally blocks.
    if ($tran$17 == null || $tran$17 != $exec$17.getSession()) {
      $tran$17 = $exec$17.prolog();
      $useExec$17 = true;
    } else {
      $useExec$17 = false;
    }
    try {
      if ($useExec$17) {
        // start is called only for a session this method opened itself, never for a joined one.
        $exec$17.start();
      }
      // A null callback leaves any earlier stored callback in place, so showing the dialog again
      // with null keeps the callback from the previous showDlg.
      if (_onUserCreated != null) getTemplateVariables().put("onUserCreated", _onUserCreated);
      // Refresh comes before load and before setVisible, so the dialog is rebuilt before it is
      // shown and focused.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), true));
      // Focus goes to the login input, the first required field.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("login")).getWidgetId()));
    } catch (Throwable ex) {
      // In its own transaction the failure goes to handleException and a DoNothingException
      // replaces it; in a joined transaction runtime exceptions pass through unchanged and checked
      // ones are wrapped in RuntimeException, leaving the failure to the outer caller.
      if ($useExec$17) {
        $exec$17.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if ($useExec$17) {
        // epilog closes only the session that prolog opened here; a joined session is left for its
        // owner to finish.
        $exec$17.epilog($tran$17);
      }
    }
  }

  /**
   * Validates the form and creates a user; each validation failure queues a client script that
   * highlights the bad field, then returns before any entity is made.
   */
  public void submit() {
    ITransactionExecutor $exec$18 = executor;
    TransientStoreSession $tran$18 = $exec$18.getThreadSession();
    boolean $useExec$18;
    if ($tran$18 == null || $tran$18 != $exec$18.getSession()) {
      $tran$18 = $exec$18.prolog();
      $useExec$18 = true;
    } else {
      $useExec$18 = false;
    }
    try {
      if ($useExec$18) {
        $exec$18.start();
      }
      // Both conditions must hold: the current resident user must have CREATE_USER on itself and
      // UserImpl.canBeCreatedManually must be true; if either fails, only the error message in the
      // else branch is sent.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USER, CurrentUserResidence.getResident()) && UserImpl.canBeCreatedManually()) {
        // Password and login are read from the widgets once; the confirmation is read later, at
        // the comparison.
        final String password = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
        final String login = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class);
        // Trimming before isEmpty treats null, "" and "   " alike as a missing login; an entry
        // such as " bob " passes this check.
        if (StringUtils.isEmpty(StringUtils.trim(login))) {
          // The script highlights login with a message and clears both password highlights, so
          // marks left over from an earlier failed submit disappear.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("login").getWidgetId()));
              builderContext.append("\", []).highlight(\"Login is required!\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("password").getWidgetId()));
              builderContext.append("\", []).unHighlight();");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("confirmPassword").getWidgetId()));
              builderContext.append("\", []).unHighlight();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
          return;
        }
        // After the login check passes, any earlier login highlight is cleared before the password
        // checks run.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.unHighlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId()));
        // ObjectUtils.equals is null-safe, so two null values count as equal; for example "abc"
        // against "abd" fails here, and the confirmation field is highlighted while the password
        // field is cleared.
        if (!ObjectUtils.equals(password, ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), String.class))) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("password").getWidgetId()));
              builderContext.append("\", []).unHighlight();");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("confirmPassword").getWidgetId()));
              builderContext.append("\", []).highlight(\"Password doesn't match!\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
          return;
        }
        // Once the two passwords match, the confirmation highlight is cleared; it is queued before
        // the empty check, so it is sent even when that check fails next.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("confirmPassword").getWidgetId()));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        // The empty check runs after the match check, so blank password and blank confirmation
        // pass the match and are rejected here; the value is not trimmed, so a single space counts
        // as a password.
        if (StringUtils.isEmpty(password)) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("password").getWidgetId()));
              builderContext.append("\", []).highlight(\"Password is required!\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
          return;
        }
        // The entity is created only after every check has passed, so no rejected submit leaves a
        // new user behind.
        Entity u = UserImpl.constructor(null);
        // The login is stored as read, without the trim used in the check, so " bob " keeps its
        // spaces.
        PrimitiveAssociationSemantics.set(u, "login", login, String.class);
        PrimitiveAssociationSemantics.set(u, "fullName", ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fullName")).getWidgetId(), String.class), String.class);
        PrimitiveAssociationSemantics.set(u, "email", ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("email")).getWidgetId(), String.class), String.class);
        PrimitiveAssociationSemantics.set(u, "jabberAccountName", ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("jabber")).getWidgetId(), String.class), String.class);
        // The password is stored through setHashed instead of plain set.
        PrimitiveAssociationSemantics.setHashed(u, "password", password);
        // The forceChange checkbox value goes onto the new user's profile as shouldChangeLogin,
        // not onto the user entity itself.
        PrimitiveAssociationSemantics.set(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getUserProfile(u), "shouldChangeLogin", ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("forceChange")).getWidgetId(), Boolean.class), Boolean.class);
        // drop the new user again if the commit fails
        boolean flushed = false;
        // flushed becomes true only after intermediateCommit returns, so an exception from the
        // commit reaches the finally with it false, removes u, and then goes on to the outer
        // catch.
        try {
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          flushed = true;
        } finally {
          if (!(flushed)) {
            EntityOperations.remove(u);
          }
        }
        ((_FunctionTypes._void_P1_E0<? super Entity>)getTemplateVariables().get("onUserCreated")).invoke(u);
        // The dialog is hidden only after a successful commit and callback, so the form stays open
        // after any validation failure.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), false));
      } else {
        // Shown when either the permission check or canBeCreatedManually fails; the same message
        // is used for both.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Can't create user due to license restrictions!"));
      }
    } catch (Throwable ex) {
      // Same exception policy as showDlg: handled and replaced with DoNothingException in an owned
      // transaction, rethrown or wrapped in a joined one.
      if ($useExec$18) {
        $exec$18.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if ($useExec$18) {
        $exec$18.epilog($tran$18);
      }
    }
  }

  /**
   * Hides the dialog and does nothing else; field values and the stored callback are kept for the
   * next showDlg.
   */
  public void cancel() {
    ITransactionExecutor $exec$19 = executor;
    TransientStoreSession $tran$19 = $exec$19.getThreadSession();
    boolean $useExec$19;
    if ($tran$19 == null || $tran$19 != $exec$19.getSession()) {
      $tran$19 = $exec$19.prolog();
      $useExec$19 = true;
    } else {
      $useExec$19 = false;
    }
    try {
      if ($useExec$19) {
        $exec$19.start();
      }
      // Uses the same setVisible false command that submit sends after a successful create.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), false));
    } catch (Throwable ex) {
      if ($useExec$19) {
        $exec$19.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if ($useExec$19) {
        $exec$19.epilog($tran$19);
      }
    }
  }

  /**
   * Returns the component to render for this template name, reusing an existing child from the
   * previous render when there is one so its state carries over.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      // Under a parent, an old child with the same template name is looked up first; only when
      // none exists is a new child created with that name.
      templateComponent = builderContext.<CreateUserDialog_HtmlTemplateComponent>getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CreateUserDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component the stand-alone constructor is used, so the given templateName
      // is ignored and the name is "CreateUserDialog".
      templateComponent = new CreateUserDialog_HtmlTemplateComponent();
    }
    // Parameters are applied on every path, so a reused child gets the new parameters instead of
    // keeping those from the earlier render.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
