/*
 * Renders one issue comment as a single styled HTML table row for a notification message, with
 * every style written inline on its element. renderTemplate reads the comment and the viewing user
 * from the "comment" and "user" template parameters each time a value is needed, and appends
 * markup to the TBuilderContext. The row has three cells: the author's avatar; the author's name
 * and creation time; and the wiki-processed text with action links. The name link, the reply link
 * and the visibility note are each emitted only when their condition holds. getTemplateComponent
 * supplies the instance and sets its parameters before rendering.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class comment_HtmlTemplateComponent extends TemplateComponent {

  public comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public comment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public comment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the template is registered as "comment", with no action controller
   * and no parent.
   */
  public comment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "comment", templateParameters);
  }

  public comment_HtmlTemplateComponent() {
    super(null, null, "comment");
  }

  /**
   * Replaces whatever executor the inherited field held with a new InheritTransactionExecutor each
   * time it is called.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Expects "comment" to be an Entity with "author", "issue" and "created" and "user" to be an
   * Entity, since every value is cast straight from the parameter map. Each increaseIndent is
   * paired with a decreaseIndent before the matching closing tag, so the builder's indent depth
   * ends where it began; adding or removing a nesting level means keeping both calls balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table border=\"0\" style=\"margin: 0 0 1em;padding: 0;width: 98%;border-collapse: collapse;border-spacing: 0;font-size: 100%;border: medium none\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody style=\"border-collapse: collapse;border-spacing: 0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td style=\"width: 7%;padding-right: 0;border-bottom: 1px solid #D7DCDE;padding: 1em 0.8em;position: static;vertical-align: top;border-collapse: collapse;border-spacing: 0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Appending an empty string between appendIndent and appendNewLine yields an indented blank
    // line in the output.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<img style=\"border: 1px solid #D2D2D2 solid;padding: 0;margin: 0\" src=\"");
    // The author entity is looked up twice, once to get its User wrapper and once as the argument;
    // the avatar URL is HTML-escaped because it is placed inside a quoted src attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getAvatarUrl(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    builderContext.append("\" alt=\"\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td style=\"width: 15%;padding-right: 0;border-bottom: 1px solid #D7DCDE;padding: 1em 0.8em;position: static;vertical-align: top;text-align: left;border-collapse: collapse;border-spacing: 0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table border=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td style=\"text-align: left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The viewing user needs READ access on the author's profile entity; when granted the name
    // becomes a link to the author's page, otherwise it is a plain span with the same text.
    if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), AssociationSemantics.getToOne(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" style=\"margin: 0;white-space: nowrap;color: #084B96;text-decoration: none\"");
      builderContext.append(" href=\"");
      // The link targets the "User" template's "userLogin" page, passing the author's login as the
      // userLogin query value; "<no user>" is the fallback given to the lookup, and the whole URL
      // is escaped for the href attribute.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (java.lang.String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      // Shows the author's visible name, escaped, as the link text.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span style=\"margin: 0;white-space: nowrap\">");
      // Same escaped visible name as in the linked branch, so both branches display identical
      // text.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A second, smaller row of the nested table holds the creation time.
    builderContext.append("<tr style=\"font-size: 85%;text-align: left\"><td>");
    // Formats the comment's "created" Long with the "humanDateTime" formatter from _FormatTables;
    // this value is appended without HTML escaping.
    builderContext.append(DateTimeOperations.print(((java.lang.Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null)), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null));
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td style=\"width: auto;padding-right: 0;border-bottom: 1px solid #D7DCDE;padding: 1em 0.8em;position: static;vertical-align: top;text-align: left;border-collapse: collapse;border-spacing: 0;color: #000000\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Runs the comment text through the wiki processor with no-JS stack traces and global issue
    // links, using the comment's issue as link context; the processSafe result is appended as is,
    // without the html() escaping applied to the other values.
    builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))).setJavaStacktraceCustomnoJS(true).setIssueLinkuseGlobalLinks(true).setIssueLinkissue(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The bracket and the links after it are emitted as separate indented lines, so the output
    // reads like "[ view | reply ]".
    builderContext.append("[");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" style=\"border-bottom: 1px dotted #6699CC;font-size: 90%;margin: 0 0.1em;color: #084B96;text-decoration: underline;list-style-image: none;list-style-position: outside;list-style-type: none\"");
    builderContext.append(" href=\"");
    // The view link uses the comment's own URL, escaped for the attribute; it is always shown.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
    builderContext.append("\">view</a>");
    builderContext.appendNewLine();
    // The reply link depends on the viewing user holding CREATE_COMMENT on the project of the
    // comment's issue, which is resolved by looking up the issue twice.
    if (((UserImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"), "Issue")).getProject(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
      builderContext.appendIndent();
      // The "|" separator is part of this append, so it appears only when the reply link does and
      // never dangles after "view".
      builderContext.append("|<a");
      builderContext.append(" style=\"border-bottom: 1px dotted #6699CC;font-size: 90%;margin: 0 0.1em;color: #084B96;text-decoration: underline;list-style-image: none;list-style-position: outside;list-style-type: none\"");
      builderContext.append(" href=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getReplyUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
      builderContext.append("\">reply</a>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("]");
    builderContext.appendNewLine();
    // A visibility note is added only when the comment has a permittedGroup; with no group nothing
    // is written.
    if (!EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "permittedGroup"), null)) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"visible light\"><em>visible to </em>");
      // Shows the group's escaped name, with "All Users" as the fallback value given to the
      // lookup.
      builderContext.append(webr.framework.function.HtmlStringUtil.html((java.lang.String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // Closes the right cell, the row, the tbody and the outer table, decreasing the indent before
    // each tag so it returns to its starting depth.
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
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * This template has no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a render, an existing child component with the same name is reused and a new one is
   * created only if none exists. At top level a fresh instance is made under the default name
   * "comment", and the templateName argument is ignored. Parameters are set last in both cases, so
   * a reused component always renders the newly given comment and user.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new comment_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new comment_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
