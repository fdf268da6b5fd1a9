/*
 * Renders an HTML fragment telling the reader that a user account was created for them, listing
 * the login, the password passed in and, when present, the full name, then linking to their
 * profile. The constructors differ only in what they hand to TemplateComponent: a parent
 * component, an action controller, both, or neither. The parentless forms fix the selector to
 * "NewAccountInformation". renderTemplate reads the "user" and "password" values from the current
 * component's template parameters, not from its arguments map, and passes each through
 * HtmlStringUtil.html before appending it.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Expects template parameter "user" as an Entity with "login" and "fullName" properties, and
 * "password" as a String.
 */
public class NewAccountInformation_HtmlTemplateComponent extends TemplateComponent {
  public NewAccountInformation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String selector, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, selector, templateParameters);
  }

  public NewAccountInformation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String selector) {
    super(null, parentTemplateComponent, selector);
  }

  public NewAccountInformation_HtmlTemplateComponent(TemplateActionController templateActionController, String selector, Map<String, Object> templateParameters) {
    super(templateActionController, null, selector, templateParameters);
  }

  public NewAccountInformation_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String selector, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, selector, templateParameters);
  }

  /**
   * Without a parent or controller, the selector is fixed to "NewAccountInformation" rather than
   * supplied by the caller.
   */
  public NewAccountInformation_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewAccountInformation", templateParameters);
  }

  public NewAccountInformation_HtmlTemplateComponent() {
    super(null, null, "NewAccountInformation");
  }

  /**
   * The arguments map is never read; every value comes from
   * tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().
   */
  protected void renderTemplate(Map<String, Object> arguments, TBuilderContext tBuilderContext) {
    tBuilderContext.appendIndent();
    tBuilderContext.append("<p");

    tBuilderContext.append(">So we have also created a user account for you:</p>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<p");

    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();
    // This indent level covers the credential lines and is closed by the decreaseIndent call
    // below, so the two must stay paired.
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("Username: ");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    // "<no user>" is passed as the fallback argument for the login lookup, and the result goes
    // through HtmlStringUtil.html before it is appended.
    tBuilderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>")));
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<br/>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("Password : ");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    // The parameter is cast to String, so a "password" value of another type fails here with a
    // ClassCastException.
    tBuilderContext.append(HtmlStringUtil.html((String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("password")));
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<br/>");
    tBuilderContext.appendNewLine();
    // The fallback is null here, so the emptiness check below can skip the whole block when no
    // full name is available.
    String fullName = PrimitiveAssociationSemantics.get((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null);
    // the full name line is shown only when the user has one
    if (fullName != null && fullName.length() > 0) {
      tBuilderContext.appendIndent();
      tBuilderContext.append("Full name : ");
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      // The property is read again here rather than reusing fullName.
      tBuilderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null)));
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<br/>");
      tBuilderContext.appendNewLine();
    }
    // Closes the indent opened for the credential lines before the paragraph ends.
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</p>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<p");

    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("You can change any of the above credentials in your user");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<a");

    tBuilderContext.append(" href=\"");
    // The profile URL targets the "User" template with "userLogin" and a tab query parameter; it
    // needs a "typeConvertManager" bean from ServiceLocator at render time and is passed through
    // HtmlStringUtil.html because it sits inside an attribute.
    tBuilderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("tab", "Filters and Notifications", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    tBuilderContext.append("\">Profile</a>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    // Appending an empty string only emits the current indent before the newline, which yields a
    // blank line.
    tBuilderContext.append("");
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</p>");
    tBuilderContext.appendNewLine();
  }
}
