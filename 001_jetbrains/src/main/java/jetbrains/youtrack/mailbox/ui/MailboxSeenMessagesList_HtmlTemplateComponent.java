/*
 * Renders a mailbox's seen messages as a paged HTML table and deletes a message when its Delete
 * link fires an event. renderTemplate reads the mailbox, targetPage and perPage template
 * parameters. It writes one row per message with its id, receive time, sender, status, linked
 * issue and comment, and puts the message into the Delete link's attributes. initEventHandlers
 * maps the delete event to delete, which removes the entity and asks the framework to refresh this
 * component. The odd field is state shared by all rows of one render and is flipped once per row
 * to stripe the table.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MailboxSeenMessagesList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping flag, reset to false by initTemplateProperties and flipped once per rendered row,
   * so the first row after a reset gets the odd class.
   */
  private boolean odd;

  /**
   * The constructors differ only in which of controller and parent they receive; the one not given
   * is passed to the superclass as null, and the two constructors without a template name use
   * MailboxSeenMessagesList.
   */
  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailboxSeenMessagesList", templateParameters);
  }

  public MailboxSeenMessagesList_HtmlTemplateComponent() {
    super(null, null, "MailboxSeenMessagesList");
  }

  /**
   * The delete event handler fetches the event parameter __param__message as an Entity and passes
   * it to delete.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        MailboxSeenMessagesList_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__message", Entity.class));
      }
    });
  }

  protected void initTemplateProperties() {
    odd = false;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the id template parameter when one is given, else from the labeled
    // input name of messagesList. It is registered as the refresh element id before any markup is
    // written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messagesList"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, that call has handled the output for this id, so nothing
    // else is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=" + '"');
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("messagesList"));
    builderContext.append('"');
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=" + '"');
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messagesList"))));
    builderContext.append('"');
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"table\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>MESSAGE-ID</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Recieved</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>From</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Status</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Issue</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Comment</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>&nbsp;</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Messages come from the mailbox's seenMessages link, sorted by the recieveDate property.
    // targetPage is the number of records skipped, and the take count targetPage + perPage -
    // targetPage reduces to perPage. For example, targetPage 20 and perPage 10 yield the 21st to
    // 30th messages.
    for(Entity message : QueryOperations.take(QueryOperations.skip(QueryOperations.query(AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox")), "seenMessages"), "SeenMessage", new SortByProperty(null, "recieveDate", false)), (Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage")), ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage")) + ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("perPage")) - ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetPage")))) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(" class=" + '"');
      // toggles the flag so every other row gets the "odd" class
      if (((MailboxSeenMessagesList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).odd = !(((MailboxSeenMessagesList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).odd)) {
        builderContext.append("odd");
      }
      builderContext.append('"');
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" title=" + '"');
      // The full message id goes in the title tooltip while the cell shows at most its first 20
      // characters; a 35-character id shows characters 0 to 19, and an id of 20 characters or
      // fewer shows whole.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(message, "id", String.class, null)));
      builderContext.append('"');
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(StringUtils.substring(PrimitiveAssociationSemantics.get(message, "id", String.class, null), 0, 20)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      // recieveDate is converted to the current user's time zone before it is printed in Joda's
      // short date-time style, so one message can show different times to users in different
      // zones.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long)PrimitiveAssociationSemantics.get(message, "recieveDate", null)), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      // The login link to the User page appears only when userLogin is non-null and non-empty. The
      // sender's fromEmail is written after it in every row, between escaped angle brackets.
      if (isNotEmpty_ih2wih_a0a0o0f0a0a0a0k0d0f0c0c(((String)PrimitiveAssociationSemantics.get(message, "userLogin", String.class, null)))) {
        builderContext.append("<a");
        builderContext.append(" href=" + '"');
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", ((String)PrimitiveAssociationSemantics.get(message, "userLogin", String.class, null)), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append('"');
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(message, "userLogin", String.class, null))));
        builderContext.append("</a>");
      }
      builderContext.append("&lt;");
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(message, "fromEmail", String.class, null))));
      builderContext.append("&gt;");
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" style=" + '"');
      // The status cell gets a red style when the status entity's error flag reads true, with
      // false passed as the default argument for that read; the status text is passed Unknown
      // (legacy) as its default.
      if (((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "error", Boolean.class, false))) {
        builderContext.append("color: red");
      }
      builderContext.append('"');
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "message", String.class, "Unknown (legacy)"))));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      // A linked issue is shown as its id, linking to the issue URL with its summary as tooltip;
      // without an issue the cell shows a lightText span reading no issue.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(message, "issue"), null))) {
        builderContext.append("<a");
        builderContext.append(" title=" + '"');
        builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "issue"), "summary", String.class, null))));
        builderContext.append('"');
        builderContext.append(" href=" + '"');
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "issue"), "Issue")).getUrl(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(message, "issue"))));
        builderContext.append('"');
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "issue"), "Issue")).getId(AssociationSemantics.getToOne(message, "issue"))));
        builderContext.append("</a>");
      } else {
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">no issue</span>");
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      // The comment cell follows the issue cell's pattern: full comment text as tooltip, at most
      // its first 20 characters as link text, and the URL from IssueCommentImpl.getUrl.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(message, "comment"), null))) {
        builderContext.append("<a");
        builderContext.append(" title=" + '"');
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(AssociationSemantics.getToOne(message, "comment"), "text")));
        builderContext.append('"');
        builderContext.append(" href=" + '"');
        builderContext.append(HtmlStringUtil.html(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(message, "comment"), "IssueComment")).getUrl(AssociationSemantics.getToOne(message, "comment"))));
        builderContext.append('"');
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(AssociationSemantics.getToOne(message, "comment"), "text"), 0, 20)));
        builderContext.append("</a>");
      } else {
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">no comment</span>");
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" style=" + '"');
      builderContext.append("text-align: right");
      builderContext.append('"');
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The Delete link carries the delete reference path in cn, the message converted to a string
      // by typeConvertManager in p0 and the status error flag in p1. The message and flag are also
      // passed to checkId when the link id is built.
      builderContext.append("<a");
      builderContext.append(" cn=" + '"');
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
      builderContext.append('"');
      builderContext.append(" p0=" + '"');
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(message)));
      builderContext.append('"');
      builderContext.append(" p1=" + '"');
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "error", Boolean.class, false)))));
      builderContext.append('"');
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=" + '"');
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), message, (Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "status"), "error", Boolean.class, false))));
      builderContext.append('"');
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">Delete</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Removes the message entity, then adds a refresh of this component as the command response so
   * the table is rendered again without the deleted row.
   */
  public void delete(Entity message) {
    EntityOperations.remove(message);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * True only for a non-null string of at least one character; it decides whether the sender cell
   * gets a login link.
   */
  public static boolean isNotEmpty_ih2wih_a0a0o0f0a0a0a0k0d0f0c0c(String value) {
    return value != null && value.length() > 0;
  }
}
