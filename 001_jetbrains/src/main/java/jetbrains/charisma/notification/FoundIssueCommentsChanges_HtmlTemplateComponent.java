/*
 * Renders a panel listing the comments added to a project's issues within a start–end time window,
 * and lets the user queue a notification job for each listed comment. Before each render, a
 * handler queries the comments using the project, start and end template parameters and stores
 * them in addedComments. The render method then prints that list and, if it has entries, a button
 * whose click handler reads the same stored list. A click must therefore follow a render of this
 * component, and jobs are queued only when SMTP or Jabber is enabled and watch-rule notifications
 * are on.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.jobs.CommentPostedCustomNotificationAnalyzerJob;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FoundIssueCommentsChanges_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Comments found by the last before-render query, kept as a list so that rendering, counting and
   * the click handler all see the same entries; it stays null until the before-render handler
   * first runs.
   */
  private Iterable<Entity> addedComments;

  /**
   * The constructors differ only in which of action controller, parent and name they pass on; the
   * two without a name use "FoundIssueCommentsChanges", and a missing controller or parent is
   * passed as null.
   */
  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FoundIssueCommentsChanges", templateParameters);
  }

  public FoundIssueCommentsChanges_HtmlTemplateComponent() {
    super(null, null, "FoundIssueCommentsChanges");
  }

  /**
   * Registers two handlers: a before-render query that fills addedComments, and a click handler
   * for the notifyAddedComments button that queues jobs from that list.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>(){
      public void invoke(TBuilderContext builderContext) {
        // First narrows the project's issues to those updated after start, or created after start
        // and before end. It then takes the distinct comments of those issues and keeps only those
        // created after start and before end; the nextGreater and previousLess bounds leave out
        // start and end themselves. Example: with start 1000 and end 2000, an issue updated at
        // 2500 with a comment created at 1500 passes both filters, while a comment created at 2000
        // is dropped. The result is held as a list.
        FoundIssueCommentsChanges_HtmlTemplateComponent.this.addedComments = Sequence.fromIterable(QueryOperations.query(QueryOperations.selectManyDistinct(QueryOperations.query(AssociationSemantics.getToMany((Entity)FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("project"), "issues"), "Issue", new Or(new PropertyRange("updated", PrimitiveAssociationSemantics.nextGreater((Long) FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new And(new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess((Long) FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end"), Long.class))))), "comments"), "IssueComment", new And(new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess((Long) FoundIssueCommentsChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end"), Long.class))))).toListSequence();
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("notifyAddedComments").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Notifications are queued only if SMTP or Jabber is switched on in the
        // notificationsConfig bean and watch-rule notifications are enabled; otherwise the click
        // does nothing.
        if ((PrimitiveAssociationSemantics.get((Entity)((Entity)ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null) || PrimitiveAssociationSemantics.get((Entity)((Entity)ServiceLocator.getBean("notificationsConfig")), "enableJabber", Boolean.class, null)) && WatchRuleImpl.isNotificationEnabled()) {
          // Queues one CommentPostedCustomNotificationAnalyzerJob per comment on the notification
          // job processor. The list is the one stored at the last render, so a second click queues
          // the same comments again.
          Sequence.fromIterable(((Iterable<Entity>)FoundIssueCommentsChanges_HtmlTemplateComponent.this.addedComments)).visitAll(new IVisitor<Entity>() {
            public void visit(Entity issueComment) {
              ((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("notificationAnalyzerJobProcessor")).queue(new CommentPostedCustomNotificationAnalyzerJob(issueComment));
            }
          });
        }
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, falling back to the full labeled name of
    // resultPanel; it is then registered as this component's refresh element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, nothing else is written.
    if (tryRenderHidden($root, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      // The cn attribute carries the ref path, and the template parameter attributes follow it,
      // tying the markup back to this component.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resultPanel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    {
      builderContext.append(" id=\"");
      // checkId is given the same id fallback as above, and its result is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"))));
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"jt-panel\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Added comments in project ");
    // Project name, escaped, or "<noname>" when it has none.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), "name", String.class, "<noname>")));
    builderContext.append(" between ");
    // The start time is shown in the current user's time zone in short date-time format, or as "-"
    // when DateTimeOperations finds it equal to null; the end time below is handled the same way.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
    builderContext.append(" and ");
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end"), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end"), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The heading, comment panels and send button appear only when the stored list has entries; an
    // empty result leaves just the summary line.
    if (!(QueryOperations.isEmpty(addedComments))) {
      builderContext.appendIndent();
      builderContext.append("<h1>Added comments:</h1>");
      builderContext.appendNewLine();
      // Each comment gets its own panel with a link to its issue, its creation time and its text.
      for (Entity comment : this.addedComments) {
        builderContext.appendIndent();
        builderContext.append("<div");
        {
          builderContext.append(" class=\"jt-panel\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        {
          builderContext.append(" href=\"");
          // The link target is the Issue template with issueId set to the comment's issue id,
          // converted through the typeConvertManager bean; the same id is printed as the link
          // text.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment)), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(": [");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The creation time uses the predefined default format; unlike the summary line, no
        // conversion to the user's time zone is applied here.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(comment, "created", null), PredefinedFormats.defaultFormat(), null, null)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("] ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Comment text is read from a blob property and escaped, so any markup in it shows as
        // plain text.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(comment, "text")));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<button");
      {
        // The button's cn ref path names the notifyAddedComments widget, whose click event the
        // handler registered in initEventHandlers listens to.
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyAddedComments"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      {
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyAddedComments"))));
        builderContext.append("\"");
      }
      {
        builderContext.append(" class=\"jt-button\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Send ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Size of the stored list, so three comments give a label reading Send 3 notifications.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(addedComments))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" notifications");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    // These three closing tags match the center, wrapper and outer panel divs opened above, in
    // reverse order, with the indents unwound to match.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
