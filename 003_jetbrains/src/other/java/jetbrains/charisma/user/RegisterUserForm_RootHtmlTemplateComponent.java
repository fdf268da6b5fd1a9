/*
 * Renders a user registration page and handles its submission. The page has a header with a login
 * link and a logo, and a table of inputs for full name, login name, password, password
 * confirmation and e-mail, followed by a submit button, a remember-me checkbox and a script that
 * focuses the full-name field. onEnter makes sure a "user" entity sits in the template parameters,
 * and renderTemplate binds the full name, login and e-mail inputs to that entity's properties
 * through ValuePopulator callbacks. The "methodCall_login" event runs login, which validates the
 * submitted values inside a transaction from the LongTransactionExecutor, then registers the user,
 * signs them in and redirects.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component for the registration form. Its state is the template-parameter map, which holds
 * the "user" entity that the bound inputs read and write, plus the executor assigned in
 * createExecutor that login uses for transactions.
 */
public class RegisterUserForm_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Used only in onEnter, to report a failure while constructing the blank user entity.
   */
  protected static Log log =  LogFactory.getLog(RegisterUserForm_RootHtmlTemplateComponent.class);

  /**
   * Nested use under a parent component with explicit parameters and no action controller.
   */
  public RegisterUserForm_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Nested use under a parent without parameters; getTemplateComponent uses this one and sets the
   * parameters afterwards.
   */
  public RegisterUserForm_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller. When the controller is non-null,
   * initTemplateParameters builds the parameters from the action's "user" parameter.
   */
  public RegisterUserForm_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Both an action controller and a parent component; every argument is passed straight to the
   * superclass.
   */
  public RegisterUserForm_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone use with the fixed template name "RegisterUserForm" and caller-supplied
   * parameters.
   */
  public RegisterUserForm_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "RegisterUserForm", templateParameters);
  }

  /**
   * Stand-alone use with the fixed template name; getTemplateComponent calls this when no
   * component is currently being built.
   */
  public RegisterUserForm_RootHtmlTemplateComponent() {
    super(null, null, "RegisterUserForm");
  }

  @Override
  protected void initEventHandlers() {
    // The anonymous handler below reaches this component through this local in order to call
    // login.
    RegisterUserForm_RootHtmlTemplateComponent __component__ = this;
    // Registers a handler under the event path built from "methodCall_login"; when that event
    // arrives, login runs on this component.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      @Override
      public void handle() {
                  ((RegisterUserForm_RootHtmlTemplateComponent)__component__).login();
                }
    });
  }

  @Override
  protected void createExecutor() {
    // The inherited executor field set here is what login reads as currentExecutor to open, join
    // and close transactions, so login depends on this having run.
    executor = new LongTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {

  }

  @Override
  protected void onEnter() {
    // Only when no user entity is present does it create a blank one. This gives the bound inputs
    // in renderTemplate an entity whose fullName, login and email they can read and populate, and
    // it leaves an existing entity, such as one restored by initTemplateParameters, untouched.
    if(EntityOperations.equals((Entity) this.getTemplateParameters().get("user"), null)) {
      try {
        // The new entity is stored under "user", the same key that renderTemplate, the populators
        // and login all read.
        this.getTemplateParameters().put("user", UserImpl.constructor(null));
      } catch(ConstraintsValidationException cve) {
        // On a ConstraintsValidationException the error is only logged, the exception is not
        // rethrown, and "user" keeps whatever value it had before.
        if(log.isErrorEnabled()) {
          log.error("Error on user registration form", cve);
        }
      }
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Header block: a right-hand "Log in" link followed by the logo linking to the dashboard.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"registerLink\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The LoginForm template URI with an empty second argument, HTML-escaped for the href
    // attribute; the JIRA advice below builds the same link.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
    builderContext.append("\">Log in</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"logo\"");
    builderContext.append(" href=\"");
    // The logo links to the Dashboard template URI, built with the "projectKey" argument.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" alt=\"");
    // Alt text is the application name taken from the "centralManager" bean, escaped for the
    // attribute.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" src=\"");
    // The logo source comes from the persistent ApplicationMetaData instance obtained through
    // DnqUtils and is escaped before being written.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ApplicationMetaDataImpl.getInstance(), "ApplicationMetaData")).getLogoUrl(ApplicationMetaDataImpl.getInstance())));
    builderContext.append("\"/>");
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
    builderContext.append("<div");
    builderContext.append(" class=\"loginBlock register\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Form table: each row has a label cell and an input cell, and each input is wrapped in a
    // "wrapInput" div.
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"loginForm\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"label\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for the label, and the id goes
    // through builderContext.checkId. The label's for attribute is computed from the input's
    // labeled name ("user_fullName"), so the label points at the input rendered below.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_fullNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName")));
    builderContext.append("\">Full Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The asterisk ties this field to the footnote written after the table, which states the
    // UserImpl.MAX_FIELD_LENGTH limit; only the full name and login fields carry it.
    builderContext.append("<sup class=\"info-text\">*</sup>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute and the key passed to registerInputValue at the end of the bound value
    // are both ParameterUtil.getParameterString of the same labeled name, so they stay consistent
    // with each other.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_fullName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    // The client-side limit uses the same UserImpl.MAX_FIELD_LENGTH constant that the footnote
    // prints.
    builderContext.append(HtmlStringUtil.html(UserImpl.MAX_FIELD_LENGTH));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The initial value is the entity's current fullName, read with a null last argument. The
    // populator writes a submitted value back into the "user" entity's fullName and records a
    // field binding keyed by the entity id and "fullName". Whatever registerInputValue returns is
    // escaped into the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create((String)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null),
        new  ValuePopulator() {
          public void populate(BoundValue _bv, final ITemplateComponentProvider builderContext) {
             BoundValue<String> __bv = (BoundValue<String>) _bv;
             // The entity is looked up again from the provider's current component parameters when
             // the populator runs, not captured from this render call.
             PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", __bv.getParameterValue(String.class), String.class);
             // The binding pairs the entity id with the property name; the email and login
             // populators add the same kind of binding for their own properties.
             __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).getId(), "fullName"));;
          }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_fullName")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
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
    builderContext.append("<td class=\"label\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login")));
    builderContext.append("\">Login Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<sup class=\"info-text\">*</sup>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The login input follows the full-name pattern: name, cn and id come from the labeled name
    // "user_login", and maxlength uses the same constant.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login"))));
    builderContext.append("\"");
    builderContext.append(" maxlength=\"");
    builderContext.append(HtmlStringUtil.html(UserImpl.MAX_FIELD_LENGTH));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create((String)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"),
        new  ValuePopulator() {
          public void populate(BoundValue _bv, final ITemplateComponentProvider builderContext) {
             BoundValue<String> __bv = (BoundValue<String>) _bv;
             // Writes the submitted login onto the entity. login checks uniqueness by reading the
             // widget's input value, not this property.
             PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", __bv.getParameterValue(String.class), String.class);
             __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).getId(), "login"));;
          }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_login")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // The JIRA advice appears only when the JiraIntegrationSettings instance has its "enabled"
    // property true; otherwise the login cell ends right after the input.
    if((Boolean) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"advice\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Do you have a JIRA account at <a");
      builderContext.append(" href=\"");
      // jiraUrl is read twice, once for the href and once for the visible link text, and each read
      // is HTML-escaped.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraUrl", String.class, null)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraUrl", String.class, null)));
      builderContext.append("</a>? You can use it to <a");
      builderContext.append(" href=\"");
      // Points to the same LoginForm URI as the header link.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
      builderContext.append("\">log in</a>.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the wrapInput div, td and tr of the login row; these closes run whether or not the
    // advice block was written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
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
    builderContext.append("<td class=\"label\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // Password row: this label and its input use the unprefixed names "password" and
    // "passwordLabel" because they are not bound to an entity property.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    builderContext.append("\">Password</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    // Registered with a null bound value, so no populator writes the password onto the entity.
    // login reads it straight from the widget's input and hands it to UserService.register.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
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
    builderContext.append("<td class=\"label\">");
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
    // Confirm-password row; its value is only compared against the password in login and is never
    // stored.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")));
    builderContext.append("\">Confirm Password</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    // Like the password input, this has no bound value; the escaped result of registerInputValue
    // becomes the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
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
    builderContext.append("<td class=\"label\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // E-mail row, with no asterisk and no maxlength, unlike the full name and login rows.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_emailLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_emailLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email")));
    builderContext.append("\">E-mail</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user_email"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Bound to the entity's "email" property with a null last argument. The populator writes the
    // submitted e-mail back and records a field binding for "email".
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create((String)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "email", String.class, null),
        new  ValuePopulator() {
          public void populate(BoundValue _bv, final ITemplateComponentProvider builderContext) {
             BoundValue<String> __bv = (BoundValue<String>) _bv;
             PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "email", __bv.getParameterValue(String.class), String.class);
             __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).getId(), "email"));;
          }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user_email")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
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
    // Spacer row with an empty label cell and an empty input wrapper.
    builderContext.append("<td class=\"label\"></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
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
    builderContext.append("<td class=\"label\"></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    // The submit button gets cn and id but no name attribute. Under HTML form rules, a submit
    // control without a name is not sent as a parameter of its own.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("register"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("register"))));
    builderContext.append("\"");
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html("Register"));
    builderContext.append("\"");
    builderContext.append(" type=\"submit\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The remember-me checkbox follows the usual pattern of name, cn and id from "rememberMe_";
    // login reads it as a Boolean and passes it to the security navigator.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe_"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The value registered is InputValue(true), and checked="checked" is written only when
    // InputUtil.toBoolean of registerInputValue's result is true.
    if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((Boolean) true), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The label's for attribute targets the checkbox id computed from "rememberMe_", so clicking
    // the text refers to the checkbox.
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe_Label"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_Label"))));
    builderContext.append("\"");
    builderContext.append(" class=\"labelSmallText\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe_")));
    builderContext.append("\">Remember me</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Footnote explaining the asterisks: it prints the same UserImpl.MAX_FIELD_LENGTH value used
    // as maxlength on the full name and login inputs.
    builderContext.append("<span class=\"info-text\">*</span> ");
    builderContext.append(HtmlStringUtil.html(UserImpl.MAX_FIELD_LENGTH));
    builderContext.append(" characters maximum");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the "__JAVASCRIPT_CONTENT__" content block instead of the markup
    // stream. It looks up the full-name widget by its widget id, passed through stringLiteral, and
    // focuses it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("user_fullName").getWidgetId()));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Nothing to populate here; the bound inputs carry their own ValuePopulator callbacks registered
   * during renderTemplate.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Handles the "methodCall_login" event. Each field check runs before any early exit, so one
   * submission can highlight several fields at once. Only when every check passes does it register
   * the "user" entity with the password, write a security log line, sign the user in and queue a
   * redirect. A return on errors or a thrown exception still passes through the finally block, so
   * any transaction opened here is closed.
   */
  public void login() {
    ITransactionExecutor currentExecutor = this.executor;
    boolean useExecutor;
    // join the thread's transaction if it belongs to this executor, otherwise open a new one
    TransientStoreSession currentSession = currentExecutor.getThreadSession();
    // useExecutor records whether this call opened the transaction, and both the catch and finally
    // blocks depend on it. With no thread session, or a session that is not this executor's, it
    // runs prolog and start and sets it to true; otherwise it joins the existing session and
    // leaves closing to the owner.
    if(currentSession == null || currentSession != currentExecutor.getSession()) {
      currentSession = currentExecutor.prolog();
      currentExecutor.start();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      boolean hasErrors = false;
      // Values are read from the submitted labeled inputs by widget id, not from the entity, so
      // validation sees exactly what was posted.
      String password = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
      // The mismatch test runs only when the password is non-empty. For example, "" and "" yields
      // just "Password can't be empty", while "abc" and "abd" highlights the confirm field with
      // the mismatch message; ObjectUtils.equals treats a missing confirm value as unequal.
      if(StringUtils.isEmpty(password)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), "Password can't be empty", true, true));
        hasErrors = true;
      } else if(!ObjectUtils.equals(password, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), String.class))) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmPassword")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), "Confirmed password is not equal to password", true, true));
        hasErrors = true;
      }
      // E-mail is checked only for emptiness; the check looks at no format or uniqueness.
      if(StringUtils.isEmpty(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("user_email")).getWidgetId(), String.class))) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_email")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_email")).getWidgetId(), "Email can't be empty", true, true));
        hasErrors = true;
      }
      String login = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("user_login")).getWidgetId(), String.class);
      // A non-empty login is then looked up among "User" entities with an equal "login" property.
      // Any match, for example an existing "jdoe" when "jdoe" is submitted, adds the "already
      // taken" highlight.
      if(StringUtils.isEmpty(login)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_login")).getWidgetId(), "Login can't be empty", true, true));
        hasErrors = true;
      } else if(!QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", login)))) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_login")).getWidgetId(), "Sorry, the login name is already taken", true, true));
        hasErrors = true;
      }
      // Full name is checked only for emptiness; length is limited only by the input's maxlength
      // attribute.
      if(StringUtils.isEmpty(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("user_fullName")).getWidgetId(), String.class))) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("user_fullName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("user_fullName")).getWidgetId(), "Full name can't be empty", true, true));
        hasErrors = true;
      }
      // Returning here sends back just the highlight responses. Registration and login are
      // skipped, and finally still runs epilog when this call opened the transaction.
      if(hasErrors) {
        return ;
      }
      // The password goes to UserService.register separately because no populator stores it on the
      // entity.
      UserService.register((Entity) (Entity) this.getTemplateParameters().get("user"), password);
      // The logged login name is read from the entity's "login" property, not from the validated
      // local variable.
      SecurityLog.info("user " + (String) PrimitiveAssociationSemantics.get((Entity) (Entity) this.getTemplateParameters().get("user"), "login", String.class, "<no user>") + " registered");
      ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login((Entity) (Entity) this.getTemplateParameters().get("user"), ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("rememberMe_")).getWidgetId(), Boolean.class));
      // Queues a JavaScript redirect to the security navigator's after-login URL as the command
      // response.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl()));
    } catch(Throwable ex) {
      if(useExecutor) {
        currentExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Only the call that ran prolog ends the transaction, passing the session that prolog
      // returned; a joined session is left open for its owner.
      if(useExecutor) {
        currentExecutor.epilog(currentSession);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, the parameters come from the request: a new StringHashMap
    // holding only "user". Without a controller, the superclass supplies them.
    final TemplateActionController action = this.templateActionController;
    if(action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      final Map<String, Object> _params = rootMap;

      // The "user" action parameter, a string, is converted to an Entity by the
      // "typeConvertManager" bean. onEnter then keeps that entity instead of creating a blank one.
      _params.put("user", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("user"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Factory used while building a page. Inside a component tree, it reuses the previous child with
   * this template name or creates a new child under the current component. At top level it creates
   * a parentless instance. In every case the given parameters replace the component's parameters
   * before it is returned.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Reusing the old child keeps its state, such as registered inputs, across re-renders; a new
      // instance is created only when none exists under this name.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new RegisterUserForm_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new RegisterUserForm_RootHtmlTemplateComponent();
    }
    // Runs for both reused and new components, so the caller's parameter map always takes effect,
    // including any "user" entry it carries.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
