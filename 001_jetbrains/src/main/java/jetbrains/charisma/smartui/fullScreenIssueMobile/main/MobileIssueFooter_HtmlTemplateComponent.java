/*
 * Renders the footer bar of the mobile issue page and handles its one server event, a log-in or
 * log-out request. renderTemplate writes an outer div themed by MobileUtil.getHeaderTheme(), then
 * three links and a line about page creation time, escaping each dynamic attribute value with
 * HtmlStringUtil.html. The desktop link reads the "issue" entity from the template parameters, so
 * the component must be created with that parameter, as MobileMain_HtmlTemplateComponent does. The
 * third link's label comes from getLoginMessage. initEventHandlers maps the
 * methodCall_goToLoginScreen event to goToLoginScreen, which logs the user out and redirects.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Each constructor forwards to TemplateComponent. The forms without a template name use
 * "MobileIssueFooter", and the forms without a controller or parent pass null for it.
 */
public class MobileIssueFooter_HtmlTemplateComponent extends TemplateComponent {

  public MobileIssueFooter_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileIssueFooter_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileIssueFooter_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileIssueFooter_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileIssueFooter_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "MobileIssueFooter", templateParameters);
  }

  public MobileIssueFooter_HtmlTemplateComponent() {
    super(null, null, "MobileIssueFooter");
  }

  protected void initEventHandlers() {
    // The handler reads the "__param__location" event parameter as a String and passes it to
    // goToLoginScreen, which uses it as the location argument of the logout call; getEventPath
    // scopes the event path to this component.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToLoginScreen")) {
      public void handle() {
        MobileIssueFooter_HtmlTemplateComponent.this.goToLoginScreen((String) ControllerOperations.getEventParameter("__param__location", String.class));
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // Opening tag of the footer. Indentation is raised after it and lowered before the closing tag
    // at the end, so every nested line sits one level deeper.
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" class=\"m-footer\"");

  {
    // The theme is read from MobileUtil.getHeaderTheme() on every render, not cached, and is
    // escaped before it goes into the attribute.
    String dynamic_get1 = MobileUtil.getHeaderTheme();
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(dynamic_get1));
    builderContext.append("\"");
  }

    builderContext.append(" role=\"banner\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<a");

  {
    String dynamic_get1 = "Acme Bug & Issue Tracker";
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(dynamic_get1));
    builderContext.append("\"");
  }

    builderContext.append(" class=\"m-link\"");

    builderContext.append(" rel=\"external\"");

  {
    // The href literal is escaped like the dynamic values. The link text that follows is the
    // localized About message, whose argument is the application name from the centralManager
    // bean, escaped before it is inserted.
    String dynamic_get2 = "http://tracker.example/tracker";
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(dynamic_get2));
    builderContext.append("\">");
  }

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileIssueFooter.About_{YouTrack}", builderContext, new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())});
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");

  {
    String dynamic_get1 = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MobileIssueFooter.Full_version_of_the_issue", new Object[]{builderContext});
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(dynamic_get1));
    builderContext.append("\"");
  }

    builderContext.append(" class=\"m-link\"");

    builderContext.append(" id=\"desktop\"");

    builderContext.append(" rel=\"external\"");

  {
    // The desktop link targets the Issue template with two query parameters: issueId, read from
    // the "issue" entity through IssueImpl.getId, and preventRedirect set to true. Both values are
    // converted by the typeConvertManager bean, and the finished URI is escaped before it is
    // written into href.
    String dynamic_get2 = UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("preventRedirect", Boolean.valueOf(true), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(dynamic_get2));
    builderContext.append("\">");
  }

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileIssueFooter.Desktop_version", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");
    // The cn attribute carries this component's ref path for "logout". The id is produced by
    // builderContext.checkId from the full labelled input name for the same "logout" label.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logout"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

  {
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logout")})));
    builderContext.append("\"");
  }

    builderContext.append(" class=\"m-link\"");

    builderContext.append(" rel=\"external\"");

  {
    String dynamic_get2 = "javascript:void";
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(dynamic_get2));
    builderContext.append("\">");
  }

    // The link text is chosen on each render by getLoginMessage, so the same link reads Log out
    // for a signed-in user and Log in for a guest.
    builderContext.append(HtmlStringUtil.html((((MobileIssueFooter_HtmlTemplateComponent) (MobileIssueFooter_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getLoginMessage()));
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // The last line is the localized Created in message. Its {time} argument is a callback, not a
    // value: wherever the message places the argument, the callback writes an empty span with id
    // __RESPONSE_TIME_CONTENT__.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileIssueFooter.Created_in_{time}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span id=\"__RESPONSE_TIME_CONTENT__\"></span>");
          }
        }});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Takes the logout URL from the authenticationManager bean before calling logout. It passes that
   * same URL to logout and then queues a redirect to it as the command response through
   * Widget.addCommandResponseSafe.
   */
  private void goToLoginScreen(String location) {
    String loginUrl = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url();
    ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).logout(location, loginUrl);
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, loginUrl));
  }

  /**
   * Returns the localized Log out text when the current resident user is not a guest, otherwise
   * the Log in text. isGuest is evaluated on the entity from CurrentUserResidence.getResident()
   * through its UserImpl wrapper.
   */
  public String getLoginMessage() {
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MobileIssueFooter.Log_out", new Object[0]) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MobileIssueFooter.Log_in", new Object[0]);
  }

}
