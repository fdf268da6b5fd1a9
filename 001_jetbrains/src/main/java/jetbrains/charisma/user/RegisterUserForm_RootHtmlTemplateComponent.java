/*
 * Renders a self-registration form and, on submit, validates the input and then creates and signs
 * in a new user. renderTemplate writes the markup field by field, doBuildComponentTree builds the
 * matching component tree, and the "methodCall_login" event routes each submit to login. The
 * captchaPassed flag is the shared state: onEnter sets it from the captcha configuration, the two
 * build methods add the "cc" captcha child only while it is false, and login checks the captcha
 * only while it is false. login either flushes a new user entity and redirects, or reverts the
 * transient session and leaves error highlights.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The fields and labels live only in the markup this component writes, so each input name used
 * here must match the name login later reads back through getWidget.
 */
public class RegisterUserForm_RootHtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Per-instance flag meaning the captcha no longer has to be solved. Only onEnter and a
   * successful check in login assign it. While it is false, the "cc" child is built and rendered
   * and login verifies the captcha request parameters.
   */
  private boolean captchaPassed;
  
  /**
   * Each constructor forwards to the superclass and passes null for the action controller or the
   * parent component it does not receive.
   */
  public RegisterUserForm_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateComponentName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateComponentName, templateParameters);
  }
  
  public RegisterUserForm_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateComponentName) {
    super(null, parentTemplateComponent, templateComponentName);
  }
  
  public RegisterUserForm_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateComponentName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateComponentName, templateParameters);
  }
  
  public RegisterUserForm_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateComponentName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateComponentName, templateParameters);
  }
  
  /**
   * The constructors without a component name use the fixed template name "RegisterUserForm".
   */
  public RegisterUserForm_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RegisterUserForm", templateParameters);
  }
  
  public RegisterUserForm_RootHtmlTemplateComponent() {
    super(null, null, "RegisterUserForm");
  }
  
  /**
   * The handler's event path is derived from "methodCall_login", so a request that fires that
   * event for this component runs login, which does all validation and user creation.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      public void handle() {
        login();
      }
    });
  }
  
  /**
   * Access depends only on whether UserImpl reports that users can be created. The builder context
   * is not consulted, so the form is refused whenever self-creation is off.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return UserImpl.canBeCreated();
  }
  
  /**
   * Runs when the component is entered. It re-reads the "captchaConfigAux" bean each time, so a
   * disabled captcha makes the flag true and skips the captcha child and its check. An enabled
   * captcha resets the flag to false, even after an earlier success.
   */
  protected void onEnter() {
    captchaPassed = !(((CaptchaConfigAux)ServiceLocator.getBean("captchaConfigAux")).isEnabled());
  }
  
  /**
   * Writes the form markup in document order. Each increaseIndent is paired with a later
   * decreaseIndent, so the output stays nested correctly. Every labeled field repeats one pattern:
   * the label's for attribute and the input's name and id all come from the same full labeled
   * input name.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"registerLink\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The Login page URI is built with an empty second argument and no query parameters, then
    // HTML-escaped because it goes inside an attribute value.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter[]{
    })));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.Log_in", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"logo\"");
    builderContext.append(" href=\"");
    // The logo links to the Dashboard template with "folderName" as the second argument and no
    // query parameters.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName", new QueryParameter[]{
    })));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The logo URL is computed by the persistent class behind the "applicationMetaData" entity
    // bean. That same entity is passed in as the argument, and the result is escaped for the src
    // attribute.
    builderContext.append(HtmlStringUtil.html((DnqUtils.<ApplicationMetaDataImpl>getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData")))));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    // The numeric height goes through the same html escaper as string values, so 25 is written as
    // the text "25".
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    // The alt text is the application name from the "centralManager" bean, escaped the same way as
    // the other attribute values.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"loginRegular\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The label's cn attribute is the component ref path of "user_fullNameLabel". Its id passes
    // through checkId, and its for attribute is derived from the full labeled name of
    // "user_fullName", so it points at the input below.
    builderContext.append("<td><label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_fullNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"loginLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.Full_name", builderContext);
    builderContext.append("</label></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td><input");
    builderContext.append(" name=\"");
    // The input name comes from the full labeled input name of "user_fullName". login reads the
    // submitted value back through the widget for this same name, so renaming one side breaks the
    // lookup.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_fullName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    // The full name input is limited to 50 characters in the browser. The login input below gets
    // the same limit, and the hidden notice at the end of the form carries the localized
    // 50-character text.
    builderContext.append(HtmlStringUtil.html(50));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input login-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value attribute is whatever registerInputValue returns. It receives a null first
    // argument and the parameter that getParameterStringWithPost finds for this field's full name,
    // and the result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName"), true), false)));
    builderContext.append("\"/></td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"loginPageNoPadding\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_emailLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_emailLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"loginLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.E-mail", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"loginPageNoPadding\"><input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_email"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input login-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The email field follows the same value pattern as full name, but its markup sets no
    // maxlength.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email"), true), false)));
    builderContext.append("\"/></td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A full-width divider row that separates the name and email rows from the login and password
    // rows.
    builderContext.append("<tr><td colspan=\"2\" class=\"loginPageNoPadding\"><div class=\"login-divider\"></div></td></tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td><label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"loginLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.Login", builderContext);
    builderContext.append("</label></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td><input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    builderContext.append(HtmlStringUtil.html(50));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input login-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login"), true), false)));
    builderContext.append("\"/></td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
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
    builderContext.append(" class=\"loginLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.Password", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td><input");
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
    builderContext.append(" class=\"jt-input login-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // Password values are passed through wrapPasswordValue before escaping. The plain text fields
    // above write the registerInputValue result directly.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
    builderContext.append("\"/></td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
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
    builderContext.append(" class=\"loginLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.Confirm_Password", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td><input");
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
    builderContext.append(" class=\"jt-input login-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // The confirmation field is built exactly like the password field. login compares the two
    // values read back from these widgets.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"), true), false))));
    builderContext.append("\"/></td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The captcha row exists only while captchaPassed is false. The child registered as "cc" on an
    // earlier build is reused with fresh empty parameters rather than recreated. It is then added
    // to the parent and built in place, so its markup lands inside the table at this point.
    if(!(captchaPassed)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "cc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          // This branch runs only when there is no earlier "cc" child. The new child is attached
          // to the current component under the same name.
          childTemplateComponent = new CustomCaptcha_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        // With no current component there is no parent to attach to, so a captcha component is
        // built with null controller, parent and name.
        childTemplateComponent = new CustomCaptcha_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Setting the ref name to "cc" gives the child the same reference name in both branches
      // above.
      childTemplateComponent.setRefName("cc");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if(parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe_"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input login-checkbox\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is marked checked when InputUtil.toBoolean of the registered value is true.
    // Unlike the text fields, registerInputValue here receives InputValue(true) as its first
    // argument instead of null.
    if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This decorative span is always written with the checked style class, whatever the real
    // checkbox state is.
    builderContext.append("<span class=\"jt-custom-checkbox login-input jt-custom-checkbox-checked\"><span></span></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe_Label"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_Label"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-custom-checkbox-label remember\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.Remember_me", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The submit button has no name attribute. Its label comes from localizedMsg with the builder
    // context as the only argument, and the text is HTML-escaped for the value attribute.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("register"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("register"))));
    builderContext.append("\"");
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm.Register", new Object[]{
      builderContext
    })));
    builderContext.append("\"");
    builderContext.append(" class=\"sb-btn-orange sb-border3\"");
    builderContext.append(" type=\"submit\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The limit notice is written hidden with an inline display: none. Its close link uses
    // javascript:void(0), so clicking the link does not navigate away.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitMsg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitMsg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"name-limit-msg info-msg\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hideLimitMsg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hideLimitMsg"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm.Hide", new Object[]{
      builderContext
    })));
    builderContext.append("\"");
    builderContext.append(" class=\"info-msg-close\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("&times;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"info-msg-collout\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"info-msg-collout-o\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"info-msg-alert-ico\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RegisterUserForm.50_characters_maximum", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything between startContentBlock and endContentBlock goes to the
    // "__JAVASCRIPT_CONTENT__" block instead of the inline markup. The script looks up the
    // full-name widget by id and focuses it, and the id is wrapped by JsStringUtil.stringLiteral
    // so it is a valid quoted JS string.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "user_fullName"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }
  
  /**
   * Builds the component tree with the same captcha condition and the same "cc" reuse as
   * renderTemplate, so the tree and the rendered markup contain the same child. This version
   * attaches the child only when a current component exists and uses buildComponentTree rather
   * than buildTemplateComponent. If the two conditions diverge, the tree and the markup would
   * disagree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if(!(captchaPassed)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "cc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new CustomCaptcha_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        childTemplateComponent = new CustomCaptcha_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  
  /**
   * Checks run in a fixed order: password, email, login, full name, then captcha. Every check runs
   * even after a failure, so each bad field gets its own highlight in one response. Only when
   * hasErrors is still false at the end is a user created.
   */
  public void login() {
    boolean hasErrors = false;
    // Each value is read through the widget registered under the field's name, so these names must
    // match those used when rendering.
    String password = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
    // The confirmation is compared only when the password is non-empty. An empty or missing
    // password gets the can't-be-empty highlight instead of a mismatch. For example, "abc" with a
    // null confirmation gives notEqual true, so the mismatch highlight is shown.
    if(password != null && password.length() != 0) {
      String confirmPassword = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), String.class);
      if(notEqual(password, confirmPassword)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmPassword")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm_RootTemplateController.Passwords_do_not_match", new Object[]{
        }), true, true));
        hasErrors = true;
      }
    }
    else {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm_RootTemplateController.Password_can_t_be_empty", new Object[]{
      }), true, true));
      hasErrors = true;
    }
    String email = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("user_email")).getWidgetId(), String.class);
    // Email is rejected only when missing or empty. Any non-empty string passes this check.
    if(email == null || email.length() == 0) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_email")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_email")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm_RootTemplateController.Email_can_t_be_empty", new Object[]{
      }), true, true));
      hasErrors = true;
    }
    String login = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("user_login")).getWidgetId(), String.class);
    if(login != null && login.length() != 0) {
      // The login is taken if a query for User entities whose login property equals the submitted
      // string returns anything. For example, submitting an existing user's login exactly sets
      // duplicateExists and highlights the field.
      boolean duplicateExists = !(QueryOperations.isEmpty(QueryOperations.query(null, "User", new PropertyEqual("login", login))));
      if(duplicateExists) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_login")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm_RootTemplateController.Sorry_this_login_name_is_already_taken", new Object[]{
        }), true, true));
        hasErrors = true;
      }
    }
    else {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_login")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm_RootTemplateController.Login_can_t_be_empty", new Object[]{
      }), true, true));
      hasErrors = true;
    }
    String fullName = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("user_fullName")).getWidgetId(), String.class);
    // A null or zero-length full name is rejected. Whitespace-only text has non-zero length and
    // therefore passes.
    if(fullName == null || fullName.length() == 0) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_fullName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_fullName")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm_RootTemplateController.Full_name_can_t_be_empty", new Object[]{
      }), true, true));
      hasErrors = true;
    }
    // The captcha is verified only while not yet passed. A missing challenge parameter counts as a
    // failure with a localized message. Otherwise the captcha bean's check receives the client
    // address, the challenge and the response, and a null return means success.
    if(!(captchaPassed)) {
      String message = null;
      String challenge = BaseApplication.getRequest().getParameter("recaptcha_challenge_field");
      if(challenge != null) {
        message = ((CaptchaConfigAux)ServiceLocator.getBean("captchaConfigAux")).check(BaseApplication.getRequest().getRemoteAddr(), challenge, BaseApplication.getRequest().getParameter("recaptcha_response_field"));
      }
      else {
        message = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RegisterUserForm_RootTemplateController.Can_t_load_captcha_contact_with_administrator", new Object[]{
        });
      }
      if(message != null) {
        // The captcha reload script is sent only when a challenge was submitted and then failed.
        // When the challenge parameter was missing, the user gets just the error message.
        if(challenge != null) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Recaptcha.reload();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        }
        // The captcha error is shown for the whole component, not highlighted on a single field
        // like the other checks.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, message));
        hasErrors = true;
      }
      else {
        // A successful check is remembered on the component, so a later submit that failed only on
        // other fields does not have to solve the captcha again. Later renders also leave out the
        // "cc" child.
        this.captchaPassed = true;
      }
    }
    if(!(hasErrors)) {
      // The new entity gets its login, email and full name as plain strings, while the password is
      // stored through setHashed. flush then writes the changes of the current transient session.
      Entity newUser = UserImpl.constructor();
      PrimitiveAssociationSemantics.set(newUser, "login", login, String.class);
      PrimitiveAssociationSemantics.setHashed(newUser, "password", password);
      PrimitiveAssociationSemantics.set(newUser, "email", email, String.class);
      PrimitiveAssociationSemantics.set(newUser, "fullName", fullName, String.class);
      DnqUtils.getCurrentTransientSession().flush();
      // The log line reads the login back from the entity and falls back to "<no user>" if it is
      // absent.
      SecurityLog.info("user " + PrimitiveAssociationSemantics.get(newUser, "login", String.class, "<no user>") + " registered");
      // The remember-me value is read as a Boolean and passed to the security navigator's login.
      // The response then redirects to the navigator's after-login URL.
      Boolean rememberMe = ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("rememberMe_")).getWidgetId(), Boolean.class);
      ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(newUser, rememberMe);
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl()));
    }
    else {
      // On any validation failure the current transient session is reverted instead of flushed,
      // and the highlights added above are what the response carries.
      DnqUtils.getCurrentTransientSession().revert();
    }
  }
  
  /**
   * When an action controller is present, the component starts with a fresh empty parameter map.
   * Otherwise the parameters come from the superclass.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = (TemplateActionController)this.templateActionController;
    if(action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return (Map<String, Object>)super.initTemplateParameters();
  }
  
  /**
   * Null-safe inequality: two nulls count as equal. For example, notEqual(null, null) is false,
   * notEqual(null, "x") is true, and notEqual("a", "a") is false through equals.
   */
  private static boolean notEqual(Object obj1, Object obj2) {
    return obj1 != null ? !(obj1.equals(obj2)) : obj1 != obj2;
  }
}
