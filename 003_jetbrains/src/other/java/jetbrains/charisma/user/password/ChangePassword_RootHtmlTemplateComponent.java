/*
 * Serves a page that lets a user set a new password through a restore token, and handles its save
 * button. onEnter runs first: it deletes expired PasswordRestoreToken entities and stores in the
 * "canRestore" template variable whether a token matches both the "user" and "tokenId" parameters.
 * When one does, it then deletes every token of that user. renderTemplate reads "canRestore" to
 * write either the password form or an invalid-key notice, and the click handler checks it again
 * before it validates the two inputs, stores the password, commits, logs the user in and
 * redirects. When an action controller is present, the "user" and "tokenId" parameters come from
 * its action parameters.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.LabeledInput;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Reads two template parameters: "user", an Entity, and "tokenId", a String. It shares the
 * "canRestore" template variable between onEnter, renderTemplate and the click handler. Each of
 * those reads casts the stored value to Boolean and unboxes it, so they need onEnter to have
 * stored it first; a missing entry unboxes null and throws NullPointerException.
 */
public class ChangePassword_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Nested use under a parent component, with no action controller of its own;
   * initTemplateParameters then falls through to the superclass.
   */
  public ChangePassword_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangePassword_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent, so initTemplateParameters reads
   * "user" and "tokenId" from the action.
   */
  public ChangePassword_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * The form used by the controller, which passes its layout as the parent together with the
   * action.
   */
  public ChangePassword_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no controller and no parent, fixed to the template name "ChangePassword".
   */
  public ChangePassword_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangePassword", templateParameters);
  }

  /**
   * Used by getTemplateComponent when no component is currently being built.
   */
  public ChangePassword_RootHtmlTemplateComponent() {
    super(null, null, "ChangePassword");
  }

  /**
   * Registers one handler, for the click event of the "saveChangedPassword" widget, which is the
   * submit input that renderTemplate writes with that ref path.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("saveChangedPassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Checks the flag stored on entry instead of querying again. onEnter has already deleted
        // every token of this user once a valid one matched, so a fresh query would find nothing.
        // If the key was invalid, the click does nothing and sends no response.
        if ((Boolean) getTemplateVariables().get("canRestore")) {


          String password = (String) ControllerOperations.getLabeledInputValue(getWidget("password").getWidgetId(), String.class);
          // StringUtils.isEmpty is true for null and for "", so both mark the password field
          // invalid. A value of only spaces is not empty and passes this check.
          if (StringUtils.isEmpty(password)) {
            Widget.addCommandResponseSafe(getWidget("password"), LabeledInput.markInvalid(getWidget("password").getWidgetId(), "Password is required"));
          } else if (!ObjectUtils.equals(password, (String) ControllerOperations.getLabeledInputValue(getWidget("confirmPassword").getWidgetId(), String.class))) {
            // Reached only with a non-empty password. ObjectUtils.equals also handles a null
            // confirmation value, which then counts as a mismatch. For example, "abc" against
            // "abd" marks only the confirm field invalid and leaves the password unchanged.
            Widget.addCommandResponseSafe(getWidget("confirmPassword"), LabeledInput.markInvalid(getWidget("confirmPassword").getWidgetId(), "Confirm Password should be equal to Password"));
          } else {
            // Writes the new value through setHashed into the "password" property of the user
            // entity from the template parameters; the commit below has to follow before the
            // login.
            PrimitiveAssociationSemantics.setHashed((Entity) getTemplateParameters().get("user"), "password", password);
            // Commits within the current transient session, so the new password is stored before
            // the login and redirect responses are queued.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login((Entity) getTemplateParameters().get("user"), false);
            // Queues a redirect of the whole component to the security navigator's after-login
            // URL; the login call above therefore has to come first.
            Widget.addCommandResponseSafe(ChangePassword_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ChangePassword_RootHtmlTemplateComponent.this, ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl()));
          }

        }
      }
    }
    ));
  }

  /**
   * Gives this component a PerRequestTransactionExecutor; the intermediateCommit calls in onEnter
   * and in the click handler act on the current transient session from DnqUtils.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * No work is needed before rendering; all page state is set up in onEnter.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * The expired-token query selects tokens whose expirationTime lies in the range from 0 to the
   * current time in milliseconds, after roundFloor on the millisOfSecond field. Each one found is
   * removed before any check for the user's token.
   */
  protected void onEnter() {
    // Locks on the token implementation class, so within this JVM no two onEnter calls run the
    // cleanup, check and deletion at the same time. Two requests with the same link therefore
    // cannot both see the token before one of them deletes it.
    synchronized (PasswordRestoreTokenImpl.class) {
      // cleanup expired tokens
      Sequence.fromIterable(((Iterable<Entity>) new TreeKeepingEntityIterable(null, "PasswordRestoreToken", new QueryTree.PropertyRange("expirationTime", 0L, DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.millisOfSecond()))))).visitAll(new IVisitor<Entity>() {
        // Removes each expired token the range query returned, whoever it belongs to.
        public void visit(Entity it) {
          EntityOperations.remove(it);
        }
      });
      // Commits the expired-token removals before the lookup below, so a token that matches but
      // has expired is already gone and cannot set canRestore.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // True only when at least one remaining token links to this user and has a "token" property
      // equal to tokenId. A matching token for another user, or a correct user with a wrong
      // tokenId, gives false.
      getTemplateVariables().put("canRestore", !QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "PasswordRestoreToken", new QueryTree.And(new QueryTree.LinkEqual("user", (Entity) getTemplateParameters().get("user")), new QueryTree.PropertyEqual("token", (String) getTemplateParameters().get("tokenId"))))));

      // cleanup all tokens of the user once a valid one was used
      if ((Boolean) getTemplateVariables().get("canRestore")) {
        // Deletes every token linked to this user, including the one just matched. Any later entry
        // with the same or an older link then computes canRestore as false and shows the
        // invalid-key notice.
        Sequence.fromIterable(((Iterable<Entity>) new TreeKeepingEntityIterable(null, "PasswordRestoreToken", new QueryTree.LinkEqual("user", (Entity) getTemplateParameters().get("user"))))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
        // Commits the deletion of the user's tokens; it runs only in the valid-token branch, since
        // the other branch removed nothing after the first commit.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }
  }

  /**
   * Writes the page as indented HTML into builderContext. Each element follows the same pattern:
   * appendIndent, opening tag, appendNewLine, increaseIndent, the children, decreaseIndent, then
   * the closing tag. Every increaseIndent must keep its matching decreaseIndent, or the
   * indentation of everything written after it shifts.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    {
      builderContext.append("<div");
      builderContext.append(" class=\"header\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        {
          builderContext.append("<a");
          builderContext.append(" class=\"logo\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html("http://product.example/tracker"));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            {
              builderContext.append("<img");
              builderContext.append(" alt=\"");
              // Uses the application name from the centralManager bean as the alt text,
              // HTML-escaped like every other dynamic value here.
              builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
              builderContext.append("\"");
              builderContext.append(" src=\"");
              builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("smartui/img/youTrack.gif", true)));
              builderContext.append("\"/>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    {
      builderContext.append("<div class=\"loginBlock register\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // The current template component is this one, because the controller pushes it before
        // building. The form is written only when onEnter found a valid token.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("canRestore")) {
          builderContext.appendIndent();
          {
            builderContext.append("<h1>Change Password for User ");
            // Shows the user's "login" property, HTML-escaped; when the property has no value, the
            // default "<no user>" is written instead.
            builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"))));
            builderContext.append("</h1>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          {
            builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"loginForm\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              {
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  {
                    builderContext.append("<td class=\"label\">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      {
                        builderContext.append("<label for=\"password\">Password</label>");
                        builderContext.appendNewLine();
                      }
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                  }
                  builderContext.appendIndent();
                  {
                    builderContext.append("<td>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      {
                        builderContext.append("<div class=\"wrapInput\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          {
                            builderContext.append("<input id=\"");
                            // checkId takes the id "password", the same id the label above points
                            // to with its for attribute.
                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("password")));
                            builderContext.append("\" type=\"password\" class=\"input-text\" name=\"");
                            // Names the field with the component-qualified labeled-input name, so
                            // the value can be told apart from inputs with the same short name in
                            // other components.
                            builderContext.append(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"));
                            builderContext.append("\" value=\"");
                            // Registers the input under its full name with a null value, and
                            // writes whatever registerInputValue returns, escaped, as the initial
                            // value.
                            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), false)));
                            builderContext.append("\" size=\"30\" maxlength=\"255\"/>");
                            builderContext.appendNewLine();
                          }
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</div>");
                        builderContext.appendNewLine();
                      }
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                  }
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
              }
              builderContext.appendIndent();
              {
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  {
                    builderContext.append("<td class=\"label\">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      {
                        builderContext.append("<label for=\"confirmPassword\">Confirm Password</label>");
                        builderContext.appendNewLine();
                      }
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                  }
                  builderContext.appendIndent();
                  {
                    builderContext.append("<td>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      {
                        builderContext.append("<div class=\"wrapInput\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          {
                            builderContext.append("<input id=\"");
                            // The confirm field follows the same id, name and value pattern as the
                            // password field; its id matches the second label.
                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("confirmPassword")));
                            builderContext.append("\" type=\"password\" class=\"input-text\" name=\"");
                            builderContext.append(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"));
                            builderContext.append("\" value=\"");
                            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"), false)));
                            builderContext.append("\" size=\"30\" maxlength=\"255\"/>");
                            builderContext.appendNewLine();
                          }
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</div>");
                        builderContext.appendNewLine();
                      }
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                  }
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
              }
              builderContext.appendIndent();
              {
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  {
                    builderContext.append("<td class=\"label\"></td>");
                    builderContext.appendNewLine();
                  }
                  builderContext.appendIndent();
                  {
                    builderContext.append("<td>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      {
                        builderContext.append("<div class=\"wrapInput\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          {
                            builderContext.append("<input");
                            builderContext.append(" cn=\"");
                            // The cn attribute carries the ref path of "saveChangedPassword", the
                            // widget whose click event initEventHandlers subscribes to.
                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveChangedPassword"));
                            builderContext.append("\"");
                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                            builderContext.append(" id=\"");
                            // The id comes from checkId with the "id" key and the full input name
                            // of the button.
                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveChangedPassword"))));
                            builderContext.append("\"");
                            builderContext.append(" value=\"");
                            builderContext.append(HtmlStringUtil.html("Save"));
                            builderContext.append("\"");
                            builderContext.append(" type=\"submit\"/>");
                            builderContext.appendNewLine();
                          }
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</div>");
                        builderContext.appendNewLine();
                      }
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                  }
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
          }
        } else {
          // Shown when no valid token matched, including when it had expired and was deleted in
          // onEnter, or was already used.
          builderContext.appendIndent();
          {
            builderContext.append("<h1>Password restore key is invalid</h1>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          {
            builderContext.append("<div class=\"problem\">A password restore key associated with this page has expired. You can generate a new key on login page.</div>");
            builderContext.appendNewLine();
          }
        }
        // The advice block is written after either branch, so it appears on both the form and the
        // invalid-key page.
        builderContext.appendIndent();
        {
          builderContext.append("<div class=\"advice\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            {
              builderContext.append("Do you have a JIRA account at");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            {
              builderContext.append("<a href=\"http://issues.example/jira\">http://issues.example/jira</a>");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            {
              builderContext.append("? Use it to");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            {
              builderContext.append("<a href=\"");
              // Links to the "LoginForm" template URI, HTML-escaped.
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
              builderContext.append("\">log in</a>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Nothing is bound back from the rendered page; the click handler reads input values directly.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * With an action controller, builds a fresh map from the action parameters. The
   * typeConvertManager bean turns the "user" string into an Entity and the "tokenId" string into a
   * String. Without a controller, the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("user", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("user"), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("tokenId", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("tokenId"), String.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * When a component is currently being built, reuses the old child with this template name if
   * builderContext still has one, and otherwise creates a child of the current component. With no
   * current component, it creates a standalone one. In every case the given parameters replace any
   * the component already had.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;

    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ChangePassword_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ChangePassword_RootHtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
