/*
 * Builds and runs a modal dialog that creates a user account from a login, a password typed twice,
 * a force-password-change checkbox and optional full name, e-mail and Jabber fields.
 * renderTemplate writes the whole dialog markup into a TBuilderContext and fills each input from
 * its posted value. showDlg stores the callback, queues refresh, load and show commands, and puts
 * focus on the login field. initEventHandlers routes the submit and cancel events to submit and
 * cancel; submit checks permission, validates login and passwords by sending highlight scripts to
 * the client, then persists the new user entity, hands it to the stored callback and hides the
 * dialog. submit calls the callback without a null check, so showDlg must have been given a
 * non-null callback before the first successful submit.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the create-user dialog. The only field declared here is the creation
 * callback. Every other value it uses is read from the request through ParameterUtil and
 * ControllerOperations, or from widgets looked up by name.
 */
public class CreateUserDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback that receives the newly flushed user entity. It is assigned only in showDlg and only
   * when that argument is non-null, so a later showDlg(null) keeps the callback stored earlier.
   * Nothing here resets it to null.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onUserCreated;

  /**
   * The constructors differ only in which of action controller, parent component, template name
   * and parameters are supplied. Each controller or parent that is not supplied is passed to
   * TemplateComponent as null.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Nested form with no template parameter map; the action controller is null.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when an action controller drives the component instead of a parent, so the parent
   * argument is null.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Fullest form, which passes controller, parent, name and parameters straight through.
   */
  public CreateUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with neither controller nor parent; the template name is fixed to
   * "CreateUserDialog".
   */
  public CreateUserDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateUserDialog", templateParameters);
  }

  /**
   * Same fixed template name as the previous constructor, but without a parameter map.
   */
  public CreateUserDialog_HtmlTemplateComponent() {
    super(null, null, "CreateUserDialog");
  }

  /**
   * Registers one handler per event path, each keyed by getEventPath of its method-call key. Each
   * handler only delegates to the enclosing method of the same name, so changes to submit or
   * cancel need no change here.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        // The qualified CreateUserDialog_HtmlTemplateComponent.this selects the enclosing dialog;
        // a bare this here would be the anonymous TemplateEventHandler.
        CreateUserDialog_HtmlTemplateComponent.this.submit();
      }
    });
    // Mirrors the submit handler, keyed by methodCall_cancel and delegating to cancel.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        CreateUserDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog as nested divs: a tools bar with focus and close anchors, a localized title,
   * a centre block with the credentials and other fieldsets, and a south block with the OK and
   * Cancel buttons. Every increaseIndent is paired with a decreaseIndent and every opened div is
   * closed, so indentation and nesting end where they started; edits must keep both balanced. Each
   * element the client addresses carries a cn ref path, the template-parameter attributes and an
   * id passed through checkId and HTML-escaped.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from the "id" parameter, with the full labeled input name of createUserDialog
    // as the other argument. It is recorded as the refresh element id before tryRenderHidden, so
    // it is set on both paths.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserDialog"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns at once and none of the markup below
    // is appended.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of createUserDialog. Every addressable element below
    // repeats the same pattern of cn, template-parameter attributes and checked id.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and then HtmlStringUtil.html, so characters special in HTML are
    // escaped before they land inside the quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel createUserDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      // The tools bar holds two anchors with no navigation target; href javascript:void(0) makes a
      // click evaluate to undefined instead of loading a page.
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        // Focus anchor with empty content. Its id and cn make it addressable in the same way as
        // the other elements.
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
        // Close anchor; its non-breaking space gives the link visible content.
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
        // The title text is written straight into the builder by localizedMsgForTemplateContent
        // between the tags, unlike the button captions below, which are fetched and then appended.
        builderContext.append("<div class=\"jt-panel-title\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Create_User", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          // Centre block holding both field groups; its full width is set inline here, not through
          // a class.
          builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<strong>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Credentials", builderContext);
            builderContext.append("</strong>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Only three fieldsets carry jt-fieldset-required: login, password and confirmation.
            // These are the fields submit checks on the server. Full name, e-mail and Jabber carry
            // only jt-fieldset-pair and are never validated.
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
              // The for attribute is derived from the labeled name of the login input, the same
              // name the input's id below is built from, so the label is tied to that input.
              builderContext.append(" for=\"");
              builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Login", builderContext);
              builderContext.append("</label>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<input");
              builderContext.append(" name=\"");
              // The name attribute is the labeled input name returned by
              // getParameterStringWithPostDirect, HTML-escaped. The browser posts the field's
              // value under this name.
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
              builderContext.append("\"");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
              builderContext.append("\"");
              // maxlength 50 limits typing in the browser only; submit applies no length check of
              // its own.
              builderContext.append(" maxlength=\"");
              builderContext.append(HtmlStringUtil.html(50));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-input\"");
              builderContext.append(" type=\"text\"");
              builderContext.append(" value=\"");
              // The value is the posted parameter for this input, read with
              // getParameterStringWithPost(name, true), passed through registerInputValue and
              // escaped. A re-render therefore shows what was last posted instead of an empty
              // field.
              builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
              builderContext.append("\"");
              builderContext.append("/>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // Password fieldset, marked required like the login one and checked for emptiness in
              // submit.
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
                builderContext.append("\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Password", builderContext);
                builderContext.append("</label>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"password\"");
                builderContext.append(" value=\"");
                // The password value takes the same posted-value path as the text fields. It also
                // passes through ParameterUtil.wrapPasswordValue before escaping, which the text
                // inputs do not.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
                builderContext.append("\"");
                builderContext.append("/>");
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
                  // The confirmation label points at the confirmPassword input, whose value submit
                  // compares with the password through notEqualObjects.
                  builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")));
                  builderContext.append("\">");
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Confirm_password", builderContext);
                  builderContext.append("</label>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<input");
                  builderContext.append(" name=\"");
                  builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
                  builderContext.append("\"");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmPassword"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
                  builderContext.append("\"");
                  builderContext.append(" class=\"jt-input\"");
                  builderContext.append(" type=\"password\"");
                  builderContext.append(" value=\"");
                  // Wrapped the same way as the password value; apart from names and label text,
                  // the two password fields render identically.
                  builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"), true), false))));
                  builderContext.append("\"");
                  builderContext.append("/>");
                  builderContext.appendNewLine();
                builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  // Right-aligned pair in which the checkbox comes before its label, the reverse
                  // of the label-then-input order used in the other fieldsets.
                  builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
                  builderContext.append(">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("<input");
                    builderContext.append(" name=\"");
                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange"))));
                    builderContext.append("\"");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forcePasswordChange"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange"))));
                    builderContext.append("\"");
                    builderContext.append(" class=\"jt-input\"");
                    builderContext.append(" type=\"checkbox\"");
                    // checked is emitted only when InputUtil.toBoolean of the posted value is
                    // true. In HTML the mere presence of the checked attribute ticks the box, so
                    // writing a false value into it would not clear the box.
                    if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange"), true), false))) {
                      builderContext.append(" checked=\"checked\"");
                    }
                    builderContext.append("/>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<label");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forcePasswordChangeLabel"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChangeLabel"))));
                    builderContext.append("\"");
                    builderContext.append(" for=\"");
                    // for points at forcePasswordChange, tying this label to the checkbox rendered
                    // just above.
                    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forcePasswordChange")));
                    builderContext.append("\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Force_password_change_on_first_login", builderContext);
                    builderContext.append("</label>");
                    builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    // Horizontal delimiter separating the credential fields from the optional
                    // "Other" group.
                    builderContext.append("<div class=\"block-delimiter block-delimiter_hr\"></div>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<strong>");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Other", builderContext);
                    builderContext.append("</strong>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    // Optional full-name field, which like login is limited to 50 characters in
                    // the browser but has no required marker.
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
                      builderContext.append(" for=\"");
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName")));
                      builderContext.append("\">");
                      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Full_name", builderContext);
                      builderContext.append("</label>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<input");
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"))));
                      builderContext.append("\"");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullName"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"))));
                      builderContext.append("\"");
                      builderContext.append(" maxlength=\"");
                      builderContext.append(HtmlStringUtil.html(50));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-input\"");
                      builderContext.append(" type=\"text\"");
                      builderContext.append(" value=\"");
                      // Posted value restored the same way as the login field, with no password
                      // wrapping.
                      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullName"), true), false)));
                      builderContext.append("\"");
                      builderContext.append("/>");
                      builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</div>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      // E-mail field with no maxlength; submit stores the string as read without a
                      // format check.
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
                        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email")));
                        builderContext.append("\">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.E-mail", builderContext);
                        builderContext.append("</label>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("<input");
                        builderContext.append(" name=\"");
                        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"))));
                        builderContext.append("\"");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("email"));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"))));
                        builderContext.append("\"");
                        builderContext.append(" class=\"jt-input\"");
                        builderContext.append(" type=\"text\"");
                        builderContext.append(" value=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"), true), false)));
                        builderContext.append("\"");
                        builderContext.append("/>");
                        builderContext.appendNewLine();
                      builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</div>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        // Jabber field; submit stores its value under the property name
                        // jabberAccountName.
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
                          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber")));
                          builderContext.append("\">");
                          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserDialog.Jabber", builderContext);
                          builderContext.append("</label>");
                          builderContext.appendNewLine();
                          builderContext.appendIndent();
                          builderContext.append("<input");
                          builderContext.append(" name=\"");
                          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"))));
                          builderContext.append("\"");
                          builderContext.append(" cn=\"");
                          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabber"));
                          builderContext.append("\"");
                          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                          builderContext.append(" id=\"");
                          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"))));
                          builderContext.append("\"");
                          builderContext.append(" class=\"jt-input\"");
                          builderContext.append(" type=\"text\"");
                          builderContext.append(" value=\"");
                          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"), true), false)));
                          builderContext.append("\"");
                          builderContext.append("/>");
                          builderContext.appendNewLine();
                        builderContext.decreaseIndent();
                          builderContext.appendIndent();
                          builderContext.append("</div>");
                          builderContext.appendNewLine();
                        // Closes the centre block. The next close ends the wrapper, which leaves
                        // the south block as a sibling of the wrapper inside the outer dialog div.
                        builderContext.decreaseIndent();
                          builderContext.appendIndent();
                          builderContext.append("</div>");
                          builderContext.appendNewLine();
                        builderContext.decreaseIndent();
                          builderContext.appendIndent();
                          builderContext.append("</div>");
                          builderContext.appendNewLine();
                          builderContext.appendIndent();
                          // Button area, right-aligned inline and nested in a panel and its
                          // content div.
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
                                // OK button, styled with the blue ring-btn class.
                                builderContext.append("<button");
                                builderContext.append(" cn=\"");
                                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserOk"));
                                builderContext.append("\"");
                                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                builderContext.append(" id=\"");
                                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserOk"))));
                                builderContext.append("\"");
                                builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
                                builderContext.append(">");
                                // The caption is fetched with localizedMsg under the shared
                                // General.OK key and escaped before appending, unlike the
                                // CreateUserDialog-prefixed texts above.
                                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
                                builderContext.append("</button>");
                                builderContext.appendNewLine();
                                builderContext.appendIndent();
                                // Cancel button, styled without the blue class used on OK.
                                builderContext.append("<button");
                                builderContext.append(" cn=\"");
                                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createUserCancel"));
                                builderContext.append("\"");
                                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                builderContext.append(" id=\"");
                                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createUserCancel"))));
                                builderContext.append("\"");
                                builderContext.append(" class=\"jt-button ring-btn\"");
                                builderContext.append(">");
                                // Same fetch-and-escape path for the General.Cancel caption.
                                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
                              // Final decreaseIndent and close of the outer dialog div, returning
                              // the indent to its level on entry.
                              builderContext.decreaseIndent();
                                builderContext.appendIndent();
                                builderContext.append("</div>");
                                builderContext.appendNewLine();
  }

  /**
   * Prepares and shows the dialog. A non-null callback replaces the stored one; a null one leaves
   * it unchanged. Four commands are then queued in order: refresh this component, load it, make
   * the createUserDialog widget visible, and focus the login field. Focus is therefore requested
   * only after the show command.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> callback) {
    if (callback != null) {
      onUserCreated = callback;
    }
    // Refresh and load are both addressed to this component itself, before any child widget
    // command.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The dialog widget is looked up by name through getWidget, and its widget id goes to
    // HtmlDialog.setVisible with true. The command is attached to that widget, not to this
    // component.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), true));
    // Focusing login last puts the cursor in the first required field once the dialog is shown.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("login")).getWidgetId()));
  }

  /**
   * Handles the submit event. Validation runs only when the current user holds CREATE_USER and
   * UserImpl.canBeCreatedManually() is true; otherwise an error message is shown and nothing else
   * happens. Validation stops at the first failing check, queues a script and returns. The checks
   * run in order: login non-blank, password equal to confirmation, password non-empty. Only when
   * all three pass is an entity created.
   */
  public void submit() {
    // Both conditions must hold. The permission is checked through the persistent User class of
    // the current resident, with that same resident passed as the subject.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_USER, CurrentUserResidence.getResident()) && UserImpl.canBeCreatedManually()) {
      // Both values are read as String from the widgets' labeled input values. Either may be null,
      // and the checks below handle null.
      String password = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
      String login = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class);
      // The login is trimmed only for this test, so "  " becomes "" and fails while " bob "
      // passes. The value stored later is login as read, untrimmed.
      if (isEmpty((login == null ? null : login.trim()))) {
        // The script highlights login with the localized login-required message and clears
        // highlights on both password fields, so only the login error is shown. The return then
        // skips every later step.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Widget ids and the localized message pass through JsStringUtil.stringLiteral because
            // they are spliced between double quotes inside the generated script. Widgets are
            // looked up by name through the builder's current template component.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateUserDialog.Login_is_required")));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "confirmPassword"))));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        return;
      } else {
        // Login passed, so any earlier highlight on it is cleared before the password checks.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.unHighlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId()));
      }
      // notEqualObjects treats two nulls as equal, so a missing password with a missing
      // confirmation passes here and is caught by the emptiness check below. For example, "abc"
      // and "abd" differ, so confirmPassword is highlighted and submit returns. Because this check
      // runs first, an empty password with a non-empty confirmation reports the mismatch, not the
      // missing password.
      if (notEqualObjects(password, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), String.class))) {
        // Clears the password highlight and highlights only the confirmation field, with the
        // mismatch message.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "confirmPassword"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateUserDialog.Password_doesn_t_match")));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        return;
      } else {
        // The passwords matched, so the confirmation highlight is cleared. This script is queued
        // even if the emptiness check below then fails.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "confirmPassword"))));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      // Only null or "" fail here; there is no trimming, so a password of only spaces such as "
      // " passes and is stored. On failure the password field is highlighted with the required
      // message and submit returns.
      if (password == null || password.length() == 0) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateUserDialog.Password_is_required")));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        return;
      }
      // Reached only after all checks passed. UserImpl.constructor() yields the new entity, whose
      // properties are then set one by one. The Comparable casts adapt getLabeledInputValue's
      // result to the value parameter of set.
      Entity u = UserImpl.constructor();
      // Stores login exactly as read, including any surrounding spaces the emptiness check trimmed
      // away.
      PrimitiveAssociationSemantics.set(u, "login", login, String.class);
      // Full name, e-mail and Jabber account are copied from their widgets without any check.
      PrimitiveAssociationSemantics.set(u, "fullName", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fullName")).getWidgetId(), String.class), String.class);
      PrimitiveAssociationSemantics.set(u, "email", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("email")).getWidgetId(), String.class), String.class);
      PrimitiveAssociationSemantics.set(u, "jabberAccountName", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("jabber")).getWidgetId(), String.class), String.class);
      // The password is written through setHashed, not set.
      PrimitiveAssociationSemantics.setHashed(u, "password", password);
      // The force-change flag goes on the user's profile, obtained through the persistent User
      // class, not on the user entity itself. It is read from the checkbox as Boolean.
      PrimitiveAssociationSemantics.set(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getUserProfile(u), "shouldChangePassword", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("forcePasswordChange")).getWidgetId(), Boolean.class), Boolean.class);
      // the new user is removed again if the flush fails
      boolean flushed = false;
      // If flush throws, flushed stays false and the finally block removes the entity. The
      // exception still propagates, so the callback and the hide command below are skipped.
      try {
        DnqUtils.getCurrentTransientSession().flush();
        flushed = true;
      } finally {
        if (!(flushed)) {
          EntityOperations.remove(u);
        }
      }
      // Runs only after a successful flush. There is no null check, so showDlg must have stored a
      // callback beforehand.
      onUserCreated.invoke(u);
      // Hides the dialog after the callback has run; the entered values are not cleared here.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), false));
    } else {
      // Reached when the permission or manual creation is refused. The localized message is shown
      // through this component and no field is read or validated.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateUserDialog_TemplateController.Can_t_create_user_due_to_license_restrictions")));
    }
  }

  /**
   * Hides the dialog and does nothing else. No entity is touched, and the stored callback is kept
   * for the next showDlg.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("createUserDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("createUserDialog")).getWidgetId(), false));
  }

  /**
   * True only for null or ""; whitespace counts as content, so isEmpty(" ") is false. That is why
   * submit trims the login before calling it.
   */
  public static boolean isEmpty(String value) {
    return !(value != null) || value.length() == 0;
  }

  /**
   * Null-tolerant inequality. With a non-null o1 the result is !o1.equals(o2); with a null o1 it
   * is true exactly when o2 is non-null. For example, ("a","a") gives false, ("a",null) gives
   * true, and (null,null) gives false.
   */
  private static boolean notEqualObjects(Object o1, Object o2) {
    return (o1 != null ? !(o1.equals(o2)) : o1 != o2);
  }
}
