/*
 * Renders one table header row for an entry in an issue's history. The row shows who made the
 * change, then when it was made, in two date formats. Every value is read from the "next" entity
 * in the current template component's parameters. That entity is treated as an issue history
 * snapshot through IssueImpl's getHistoryUpdatedBy and getHistoryUpdated. The times are shown in
 * the time zone of the user returned by CurrentUserResidence.getResident. The constructors only
 * pass an action controller, a parent, a name and parameters on to TemplateComponent.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "IssueChangeHeader" template; all output is produced in
 * renderTemplate, and the component keeps no state of its own beyond what TemplateComponent holds.
 */
public class IssueChangeHeader_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: no action controller, attached to a parent under the given template name with the
   * given parameters, which must include "next".
   */
  public IssueChangeHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller rather than a parent component.
   */
  public IssueChangeHeader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form using the fixed template name "IssueChangeHeader"; the caller's map must
   * supply the "next" entity that renderTemplate reads.
   */
  public IssueChangeHeader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChangeHeader", templateParameters);
  }

  /**
   * Standalone form with no parameters, so they must be set (for example through
   * setTemplateParameters) before rendering, or the lookups of "next" find nothing.
   */
  public IssueChangeHeader_HtmlTemplateComponent() {
    super(null, null, "IssueChangeHeader");
  }

  /**
   * Writes the header row into builderContext; the two increaseIndent calls opening the tr and td
   * are matched by two decreaseIndent calls before the closing tags, keeping indentation balanced
   * for whatever the caller appends next.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr class=\"title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"title\" colspan=\"2\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Takes the user who made the change in the "next" snapshot, follows that user's "profile"
    // link and asks whether READ is permitted on it. When it is, the name is wrapped in a link to
    // the user's page; otherwise only the name is written.
    if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      // Builds the URI of the "User" template with a single userLogin query parameter holding the
      // updater's login, or the fallback "<no user>" when the login is absent. The result goes
      // through HtmlStringUtil.html before being placed in the href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      // Link text is the updater's visible name as computed by UserImpl.getVisibleName, passed
      // through HtmlStringUtil.html.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "User")).getVisibleName(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // Plain-text branch for users whose profile is not readable; it writes the same visible name
      // but with no indent or trailing newline, so the date on the next output line follows it
      // directly.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "User")).getVisibleName(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
    }
    builderContext.appendIndent();
    // Converts the change time of the "next" snapshot into the current user's time zone and prints
    // it with the "optimal" formatter from DateFormats; the null third argument is passed to
    // DateTimeOperations.print unchanged.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdated((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"light\">(");
    // Prints the same instant again with the "humanDateTime" formatter, wrapped in a span with
    // class light and parentheses after the "optimal" form.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdated((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.append(")</span>");
    builderContext.appendNewLine();
    // Closes the td level opened before the user name.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Closes the tr level; the indentation is now back where it was when renderTemplate started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }
}
