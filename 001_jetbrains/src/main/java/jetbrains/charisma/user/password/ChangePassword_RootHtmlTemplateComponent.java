/*
 * Renders and handles the page where a user sets a new password after following a restore link.
 * When the controller is present, the template parameters carry a user entity and a token string
 * taken from the action parameters. onEnter purges expired restore tokens, then decides whether
 * this user and token pair is still valid, storing the answer in canRestore. If it is valid,
 * onEnter deletes all of the user's tokens. renderTemplate reads canRestore to show either the
 * password form or an invalid-key message, and the save click handler runs only when canRestore
 * was set, so onEnter must run before either of them.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ChangePassword_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Set only by onEnter and read by the click handler and renderTemplate. It stays false until
   * onEnter runs, and while it is false no form is shown and a save click does nothing.
   */
  private boolean canRestore;

  public ChangePassword_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangePassword_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * The constructors that take a TemplateActionController are the only ones that make
   * initTemplateParameters build the user and tokenId parameters from the action parameters. The
   * others pass null and fall back to the superclass parameters.
   */
  public ChangePassword_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangePassword_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "ChangePassword" and has no controller or parent component.
   */
  public ChangePassword_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangePassword", templateParameters);
  }

  public ChangePassword_RootHtmlTemplateComponent() {
    super(null, null, "ChangePassword");
  }

  /**
   * Registers a single handler, bound to the click event of the saveChangedPassword widget, which
   * is the submit button rendered in the form.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("saveChangedPassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The guard repeats the render-time check, so a click on a component whose token was not
        // valid changes nothing and sends no response.
        if (ChangePassword_RootHtmlTemplateComponent.this.canRestore) {
          // The password is read as a String from the labeled input whose widget id comes from the
          // parameter string "password". Both a null value and a zero-length value fall through to
          // the "required" highlight below.
          final String password = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
          if (password != null && password.length() != 0) {
            // Compares the password with the confirmation using the null-safe valuesDiffer. For
            // example, "abc" against "abd", or "abc" against a missing (null) confirmation, both
            // count as different, so the confirmation field is highlighted and nothing is saved.
            if (ChangePassword_RootHtmlTemplateComponent.valuesDiffer(password, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), String.class))) {
              Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmPassword")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ChangePassword_RootTemplateController.Confirm_Password_should_be_equal_to_Password")));
            } else {
              // Stores the password through setHashed on the user entity from the template
              // parameters rather than as a plain property. The session is then flushed before the
              // login and redirect are issued.
              PrimitiveAssociationSemantics.setHashed(((Entity)getTemplateParameters().get("user")), "password", password);
              DnqUtils.getCurrentTransientSession().flush();
              ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(((Entity)getTemplateParameters().get("user")), false);
              // The response redirects the browser to whatever after-login URL the security
              // navigator reports.
              Widget.addCommandResponseSafe(ChangePassword_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ChangePassword_RootHtmlTemplateComponent.this, ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl()));
            }
          } else {
            // Reached when the password is null or empty. The password field is highlighted with a
            // localized "required" message, and the confirmation is not checked.
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ChangePassword_RootTemplateController.Password_is_required")));
          }
        }
      }
    }));
  }

  @Override
  protected void onEnter() {
    // All token cleanup and checking happens while holding the lock on the shared bean
    // "passwordRestoreTokenSynchObject". Any other code that synchronizes on that same object
    // cannot interleave its own token changes between the purge, the check and the deletion below.
    synchronized (ServiceLocator.getBean("passwordRestoreTokenSynchObject")) {
      // Deletes every PasswordRestoreToken whose expirationTime falls in the range from 0 up to
      // the current time (floored on the millisOfSecond field). In effect, every already expired
      // token is removed from every user, not only from this one.
      Sequence.fromIterable(QueryOperations.query(null, "PasswordRestoreToken", new PropertyRange("expirationTime", 0l, DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          EntityOperations.remove(it);
        }
      });
      // The deletions are flushed before the validity query runs.
      DnqUtils.getCurrentTransientSession().flush();
      // canRestore becomes true when at least one token links to the given user, has a token
      // property equal to tokenId, and belongs to a user who is not banned. For example, a
      // matching token for a banned user leaves canRestore false, as does a tokenId that matches
      // only another user's token.
      canRestore = !QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(null, "PasswordRestoreToken", new And(new LinkEqual("user", ((Entity)getTemplateParameters().get("user"))), new PropertyEqual("token", ((String)getTemplateParameters().get("tokenId")))))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "user"), "User")).isBanned(AssociationSemantics.getToOne(it, "user"));
        }
      }));
      // On success, every token of the user is removed, not just the matched one, and the removal
      // is flushed. Opening the same link again therefore finds no token, and the page shows the
      // invalid-key message instead of the form.
      if (canRestore) {
        Sequence.fromIterable(QueryOperations.query(null, "PasswordRestoreToken", new LinkEqual("user", ((Entity)getTemplateParameters().get("user"))))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParams, final TBuilderContext __context) {
    // The header is a logo link to the Dashboard template. The image is fixed at 125 by 25 pixels,
    // its URL comes from the application metadata entity, and the application name serves as both
    // its alt and title text, HTML-escaped.
    __context.appendIndent().append("<a href=\"").append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName"))).append("\" class=\"logo\"><img src=\"").append(HtmlStringUtil.html(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData"))))).append("\"").append(" width=\"").append(HtmlStringUtil.html(125)).append("\"").append(" height=\"").append(HtmlStringUtil.html(25)).append("\"").append(" alt=\"").append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())).append("\"").append(" title=\"").append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())).append("\"").append("/></a>").appendNewLine();
    __context.appendIndent().append("<div class=\"loginRegular\">").appendNewLine();
    __context.increaseIndent();
    // The form is built only when onEnter found a valid token. Otherwise the else branch below
    // writes the invalid-key title and an explanation.
    if (this.canRestore) {
      __context.appendIndent().append("<table>").appendNewLine();
      __context.increaseIndent();
      __context.appendIndent().append("<tr>").appendNewLine();
      __context.increaseIndent();
      __context.appendIndent().append("<td>").appendNewLine();
      __context.increaseIndent();
      __context.appendIndent().append("<label").append(" class=\"loginLabel\"").append(">");
      {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.Name", __context);
      }
      __context.append("</label>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</td>").appendNewLine();
      __context.appendIndent().append("<td>").appendNewLine();
      __context.increaseIndent();
      // Shows the visible name of the user whose password is being changed, HTML-escaped, in the
      // row next to the localized "Name" label.
      __context.appendIndent().append("<label").append(" class=\"loginLabel\"").append(">").append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)__context.getCurrentTemplateComponent().getTemplateParameters().get("user")), "User")).getVisibleName(((Entity)__context.getCurrentTemplateComponent().getTemplateParameters().get("user"))))).append("</label>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</td>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</tr>").appendNewLine();
      // Each widget tag gets a cn attribute holding its ref path, plus any template parameter
      // attributes. The label's for attribute points at the id of the password input, so clicking
      // the label focuses that field.
      __context.appendIndent().append("<tr><td><label").append(" cn=\"").append(__context.getCurrentTemplateComponent().getRefPath("passwordLabel")).append("\"");
      {
        {
          HtmlComponentUtil.addTemplateParamAttributes(__context);
        }
      }
      __context.append(" id=\"").append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel")))).append("\"").append(" class=\"loginLabel\"").append(" for=\"").append(ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("password"))).append("\">");
      {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.Password", __context);
      }
      __context.append("</label></td><td><input").append(" name=\"").append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__context.getCurrentTemplateComponent().getFullLabeledInputName("password")))).append("\"").append(" cn=\"").append(__context.getCurrentTemplateComponent().getRefPath("password")).append("\"");
      {
        {
          HtmlComponentUtil.addTemplateParamAttributes(__context);
        }
      }
      // The password input's id is resolved through checkId on its full labeled input name. Its
      // value attribute is the posted parameter, registered as an input value, passed through
      // wrapPasswordValue and then escaped.
      __context.append(" id=\"").append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("password")))).append("\"").append(" class=\"jt-input login-input\"").append(" type=\"password\" value=\"").append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(__context.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(__context.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false)))).append("\"/></td></tr>").appendNewLine();
      __context.appendIndent().append("<tr>").appendNewLine();
      __context.increaseIndent();
      __context.appendIndent().append("<td>").appendNewLine();
      __context.increaseIndent();
      __context.appendIndent().append("<label").append(" cn=\"").append(__context.getCurrentTemplateComponent().getRefPath("confirmPasswordLabel")).append("\"");
      {
        {
          HtmlComponentUtil.addTemplateParamAttributes(__context);
        }
      }
      // Mirrors the password label, but ties the label to the confirmPassword input.
      __context.append(" id=\"").append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("confirmPasswordLabel")))).append("\"").append(" class=\"loginLabel\"").append(" for=\"").append(ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))).append("\">");
      {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.Confirm_Password", __context);
      }
      __context.append("</label>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</td>").appendNewLine();
      __context.appendIndent().append("<td>").appendNewLine();
      __context.increaseIndent();
      // The confirmation input follows the same naming, id and value rules as the password input,
      // so the handler can read it back under "confirmPassword".
      __context.appendIndent().append("<input").append(" name=\"").append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__context.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")))).append("\"").append(" cn=\"").append(__context.getCurrentTemplateComponent().getRefPath("confirmPassword")).append("\"");
      {
        {
          HtmlComponentUtil.addTemplateParamAttributes(__context);
        }
      }
      __context.append(" id=\"").append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")))).append("\"").append(" class=\"jt-input login-input\"").append(" type=\"password\" value=\"").append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(__context.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(__context.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"), true), false)))).append("\"/>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</td>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</tr>").appendNewLine();
      __context.appendIndent().append("<tr>").appendNewLine();
      __context.increaseIndent();
      __context.appendIndent().append("<td></td>").appendNewLine();
      __context.appendIndent().append("<td>").appendNewLine();
      __context.increaseIndent();
      // The submit button's cn is its "saveChangedPassword" ref path. That is the widget whose
      // click event initEventHandlers handles. Its caption is the localized "General.Save"
      // message.
      __context.appendIndent().append("<input").append(" cn=\"").append(__context.getCurrentTemplateComponent().getRefPath("saveChangedPassword")).append("\"");
      {
        {
          HtmlComponentUtil.addTemplateParamAttributes(__context);
        }
      }
      __context.append(" id=\"").append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("saveChangedPassword")))).append("\"").append(" value=\"").append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save"))).append("\"").append(" class=\"sb-btn-orange sb-border3\"").append(" type=\"submit\"/>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</td>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</tr>").appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent().append("</table>").appendNewLine();
    } else {
      // Shown whenever canRestore is false, which covers an expired token, an unknown token, a
      // banned user, or a token already used up by an earlier visit.
      __context.appendIndent().append("<div class=\"login-title\">");
      {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.Password_restore_key_is_invalid", __context);
      }
      __context.append("</div>").appendNewLine();
      __context.appendIndent().append("<div class=\"problem\">");
      {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.A_password_restore_key_associated_with_this_page_has_expired_You_can_generate_a_new_key_on_login_page", __context);
      }
      __context.append("</div>").appendNewLine();
    }
    __context.decreaseIndent();
    __context.appendIndent().append("</div>").appendNewLine();
    // The JIRA note appears only when the form is shown, the jiraIntegrationSettings bean is not
    // null, and its enabled property is true.
    if (this.canRestore && !EntityOperations.equals(((Entity)ServiceLocator.getBean("jiraIntegrationSettings")), null) && ((Boolean)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("jiraIntegrationSettings")), "enabled", Boolean.class, null))) {
      __context.appendIndent().append("<div class=\"login-note\">");
      {
        {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.{JIRA}_integration_enabled_you_can_{log_in}_with_your_JIRA_Account", __context, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // This first closure fills the {JIRA} placeholder of the localized message. It writes
            // a link to the stored jiraUrl of the integration settings, and the link opens in a
            // new window or tab.
            public void invoke(TBuilderContext __context) {
              __context.append("<a target=\"_blank\" href=\"").append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "jiraUrl", String.class, null))).append("\">");
              {
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.JIRA", __context);
              }
              __context.append("</a>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // This second closure fills the {log in} placeholder with a link to the Login
            // template.
            public void invoke(TBuilderContext __context) {
              __context.append("<a href=\"").append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", ""))).append("\">");
              {
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangePassword.log_in", __context);
              }
              __context.append("</a>");
            }
          });
        }
      }
      __context.append("</div>").appendNewLine();
    }
  }

  /**
   * When a controller exists, it builds a new map from the action parameters. The "user" string is
   * converted to an Entity and "tokenId" to a String through the typeConvertManager bean. These
   * two entries are what onEnter, the handler and the renderer read back from
   * getTemplateParameters. Without a controller, the superclass parameters are used instead.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      {
        rootMap.put("user", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("user")), Entity.class.getName())));
      }
      {
        rootMap.put("tokenId", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("tokenId")), String.class.getName())));
      }
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * A null-safe inequality check. For example, two nulls give false, "a" against "a" gives false,
   * and null against "a" or "a" against null gives true.
   */
  private static boolean valuesDiffer(Object value1, Object value2) {
    return value1 != null ? !value1.equals(value2) : value1 != value2;
  }

}
