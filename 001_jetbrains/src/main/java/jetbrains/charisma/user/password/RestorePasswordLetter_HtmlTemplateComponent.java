/*
 * Renders the HTML body of the password-restore letter for one token entity, which append$Token
 * sets before rendering. renderTemplate writes five paragraphs in order: a greeting with the
 * user's visible name, and a notice of the request with the current time, plus the address when
 * one is stored. Next come a link to the ChangePassword page carrying the user and token, the
 * expiry time, and a signature with the application name, version and build. Times are printed in
 * the current resident's time zone, using the "humanDateTime" formatter and the localizer's
 * locale. Each inserted value is passed through HtmlStringUtil.html, and localized text goes
 * through the localizer bean.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RestorePasswordLetter_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Read by every paragraph of renderTemplate, so it has to be set before rendering.
   */
  private Entity token;

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RestorePasswordLetter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The map-only and no-argument forms use the fixed name "RestorePasswordLetter" with no
   * controller or parent; PasswordRestoreTokenImpl uses the map form, and the factory uses the
   * no-argument form.
   */
  public RestorePasswordLetter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RestorePasswordLetter", templateParameters);
  }

  public RestorePasswordLetter_HtmlTemplateComponent() {
    super(null, null, "RestorePasswordLetter");
  }

  /**
   * Returns this so the call can chain into rendering, as in PasswordRestoreTokenImpl's
   * append$Token(entity).asString().
   */
  public RestorePasswordLetter_HtmlTemplateComponent append$Token(Entity token) {
    this.token = token;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The user's visible name fills placeholder {0} of the greeting message.
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RestorePasswordLetter.Dear_{0}", builderContext, new Object[]{HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(token, "user"), "User")).getVisibleName(AssociationSemantics.getToOne(token, "user")))});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // A null or empty ip selects the two-argument message (application name, time). Otherwise the
    // ip variant is used, with the address as a third argument. The time printed is the moment of
    // rendering, not the token's creation time.
    if (isEmpty((String) PrimitiveAssociationSemantics.get(token, "ip", String.class, null))) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RestorePasswordLetter.A_{YouTrack}_password_reset_request_has_been_made_on_your_behalf_today_{time}", builderContext, new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(System.currentTimeMillis()), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))});
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RestorePasswordLetter.A_{YouTrack}_password_reset_request_has_been_made_on_your_behalf_today_{time}_from_ip_{ip}", builderContext, new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(System.currentTimeMillis()), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())), HtmlStringUtil.html(PrimitiveAssociationSemantics.get(token, "ip", String.class, null))});
    }
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RestorePasswordLetter.If_you_forgot_your_password_and_you_need_to_reset_it_click_the_following_link", builderContext, new Object[]{});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // Each increaseIndent here is paired with a decreaseIndent before its closing </p>, so the
    // link and note are indented one level and later output returns to the outer level.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The URL points at the ChangePassword page with query parameters "user" (the linked user
    // entity) and "tokenId" (the stored token string), each converted by the typeConvertManager
    // bean. These names match the ChangePassword action's parameter names. The same URL is written
    // again as the visible link text.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ChangePassword", "", new QueryParameter[]{new QueryParameter("user", AssociationSemantics.getToOne(token, "user"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tokenId", PrimitiveAssociationSemantics.get(token, "token", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ChangePassword", "", new QueryParameter[]{new QueryParameter("user", AssociationSemantics.getToOne(token, "user"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tokenId", PrimitiveAssociationSemantics.get(token, "token", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RestorePasswordLetter.Please_note_that_the_link_automatically_expires_on_{0}_and_your_password_then_remains_unchanged", builderContext, new Object[]{HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(token, "expirationTime", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    // The signature paragraph carries its styling inline as grey 11px text with no top margin.
    builderContext.append(" style=\"color:#777777;font-size:11px;margin-top:0;\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RestorePasswordLetter.Sincerely_yours_{YouTrack}_{version}_build_{2}", builderContext, new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()), HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()), HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild())});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  /**
   * Returns null for a null instance instead of throwing.
   */
  public static Entity get$Token(RestorePasswordLetter_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.token;
    }
    return null;
  }

  /**
   * Stores and returns the value, or for a null instance stores nothing and returns null.
   */
  public static Entity set$Token(RestorePasswordLetter_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.token = value;
      return value;
    }
    return null;
  }

  /**
   * Treats null and "" alike; the ip check above relies on this to choose between its two
   * messages.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

}
