/*
 * Renders an HTML notification describing how an issue changed, by comparing the "prevIssue"
 * entity against the current "issue" entity from the template parameters. onEnter stores the
 * removed and added attachment sets as template variables, and initTemplateVariables stores the
 * "dublicate" entity. renderTemplate reads those variables along with the "user", "current",
 * "reason" and "hasChanges" parameters, so both hooks must already have run when it is called.
 * renderTemplate writes a headline, a list of change rows between two separator lines, and a
 * footer with the reason text and the issue URL. Every change row passes its test, together with
 * one shared hasChanges boolean array, through IssueChangeUtil before it is written.
 * getTemplateComponent creates or reuses an instance of the component and sets its parameters.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistence.fields.IssuePriorityImpl;
import jetbrains.charisma.persistence.fields.IssueStateImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the issue-update message. It keeps no fields of its own; all state lives
 * in the inherited template parameters and variables maps.
 */
public class UpdatedIssueJabber_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * The constructors differ only in which of action controller and parent component they receive;
   * whichever is not given is passed to TemplateComponent as null.
   */
  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateComponent parent_templateComponent, String name_template, Map<String, Object> params_template) {
    super(null, parent_templateComponent, name_template, params_template);
  }
  
  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateComponent parent_templateComponent, String name_template) {
    super(null, parent_templateComponent, name_template);
  }
  
  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateActionController actionController, String name_template, Map<String, Object> params_template) {
    super(actionController, null, name_template, params_template);
  }
  
  public UpdatedIssueJabber_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parent_templateComponent, String name_template, Map<String, Object> params_template) {
    super(actionController, parent_templateComponent, name_template, params_template);
  }
  
  /**
   * These two constructors take no name and use the fixed template name "UpdatedIssueJabber" with
   * no controller and no parent, which is how getTemplateComponent builds a root instance.
   */
  public UpdatedIssueJabber_HtmlTemplateComponent(Map<String, Object> params_template) {
    super(null, null, "UpdatedIssueJabber", params_template);
  }
  
  public UpdatedIssueJabber_HtmlTemplateComponent() {
    super(null, null, "UpdatedIssueJabber");
  }
  
  /**
   * Assigns the inherited executor field. This must be an InheritTransactionExecutor rather than
   * some other executor type.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  
  /**
   * No preparation is needed before rendering, so this hook is left empty.
   */
  protected void doBeforeRender(TBuilderContext ctx) {
  }
  
  /**
   * "dublicate" gets the result of getDuplicates only when the issue's state link equals
   * IssueStateImpl.DUPLICATE, and null otherwise. renderTemplate casts the value to Entity and
   * writes the duplicate paragraphs only when it is non-null. For example, an issue in state FIXED
   * stores null, and no duplicate lines are printed.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext ctx) {
    this.getTemplateVariables().put("dublicate", (EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), IssueStateImpl.DUPLICATE) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getDuplicates(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) : null));
  }
  
  /**
   * Both attachment lists go through IssueAttachmentImpl.applyPermissions before they are
   * compared, so the difference only covers attachments that this filter lets through. For
   * example, prev {A, B} and now {B, C} give removedAttachments {A} and addedAttachments {C}.
   */
  protected void onEnter() {
    // Both the "prevIssue" and the "issue" parameters must hold Entity values. Each is resolved to
    // its IssueImpl through DnqUtils so that getAttachments can be called on it.
    Iterable<Entity> prevIssueAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)this.getTemplateParameters().get("prevIssue")), "Issue")).getAttachments(((Entity)this.getTemplateParameters().get("prevIssue"))));
    Iterable<Entity> currentIssueAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)this.getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity)this.getTemplateParameters().get("issue"))));
    // attachments present only before or only after the update
    this.getTemplateVariables().put("removedAttachments", QueryOperations.exclude(prevIssueAttachments, currentIssueAttachments));
    this.getTemplateVariables().put("addedAttachments", QueryOperations.exclude(currentIssueAttachments, prevIssueAttachments));
  }
  
  /**
   * Output is built by appending to ctx in document order. Any change to the order of the blocks
   * below changes the order of the lines in the message.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext ctx) {
// The resolve headline is chosen only on a transition: the issue is resolved now and prevIssue was
// not. An issue that was already resolved and is edited again falls through to the generic
// "updated" headline in the else branch.
if ((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "Issue")).isResolved(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")))))) {
  ctx.appendIndent();
  ctx.append("<p>");
  // The "Success! " prefix appears only when the new state equals IssueStateImpl.FIXED. Other
  // resolved states begin directly with the type name, which Const.resolveAction then follows.
  ctx.append((String)((EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), IssueStateImpl.FIXED)) ? "Success! " : ""));
  // The type name is read with a null fallback and passed through HtmlStringUtil.html before it is
  // appended.
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type"), "name", String.class, null))));
  ctx.append((Const.resolveAction(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
  ctx.append("</p>");
  ctx.appendNewLine();
  ctx.appendIndent();
  ctx.append("<p>");
  // This paragraph holds the issue id and the summary separated by one space, for example "ID-12
  // Crash on save". The else branch writes the same line.
  ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))));
  ctx.append((" "));
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null))));
  ctx.append("</p>");
  ctx.appendNewLine();
  // This block lies inside the resolve branch, so the duplicate details appear only when the issue
  // has just become resolved and initTemplateVariables found a duplicate entity.
  if (!(EntityOperations.equals(((Entity)ctx.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")), null))) {
    ctx.appendIndent();
    ctx.append("<p>");
    // The id comes from the "dublicate" entity, not from "issue", and is followed by the fixed
    // text " is duplicate".
    ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")), "Issue")).getId(((Entity)ctx.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")))))));
    ctx.append(" is duplicate");
    ctx.append("</p>");
    ctx.appendNewLine();
    ctx.appendIndent();
    ctx.append("<p>");
    // The link is built for the "user" parameter through getUrl on the duplicate entity. Its text
    // is passed through HtmlStringUtil.html and written as plain paragraph content, not as an
    // anchor.
    ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")), "Issue")).getUrl(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity)ctx.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")))))));
    ctx.append("</p>");
    ctx.appendNewLine();
  }
} else {
  ctx.appendIndent();
  ctx.append("<p>");
  // The priority link is compared with IssuePriorityImpl.SHOW_STOPPER to choose between the two
  // headline texts. Indent and newline are written inside the open <p>, so the headline text sits
  // on its own line within the paragraph.
  if (EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), IssuePriorityImpl.SHOW_STOPPER)) {
    ctx.appendIndent();
    ctx.append("Show-stopper updated");
    ctx.appendNewLine();
  } else {
    ctx.appendIndent();
    ctx.append("Issue updated");
    ctx.appendNewLine();
  }
  ctx.append("</p>");
  ctx.appendNewLine();
  ctx.appendIndent();
  ctx.append("<p>");
  ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))));
  ctx.append((" "));
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
// The author line always names the current issue's updatedBy user through getVisibleName,
// whichever headline branch ran.
ctx.appendIndent();
ctx.append("<p>");
ctx.append((("by ").toString()));
ctx.append((HtmlStringUtil.html((((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"))))));
ctx.append("</p>");
ctx.appendNewLine();
ctx.appendIndent();
ctx.append("<p>");
// This separator and the matching one after the change rows enclose all the change rows.
ctx.append(("--------------------").toString());
ctx.append("</p>");
ctx.appendNewLine();
// Each field row follows the same pattern. The to-one link on prevIssue and on issue is compared
// with EntityOperations.equals, and the negated result is passed with the hasChanges array to
// IssueChangeUtil.checkCondition. The row is written only if that call returns true. For example,
// a type change from Bug to Feature writes "Type: Bug -&gt; Feature". The same hasChanges array
// object is passed to every row, so whatever it records is shared across the whole render.
if (IssueChangeUtil.checkCondition(!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "type"), AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Type: ");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "type"), "name", String.class, null))));
  // "-&gt;" is the entity form of ">", so the arrow reaches the HTML output as text.
  ctx.append(" -&gt; ");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type"), "name", String.class, null))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
if (IssueChangeUtil.checkCondition(!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "permittedGroup"), AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Visible to Group: ");
  // "All Users" is the fallback text given to PrimitiveAssociationSemantics.get for the group
  // name. It covers an issue that has no permittedGroup link on either side of the arrow.
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "permittedGroup"), "name", String.class, "All Users"))));
  ctx.append(" -&gt; ");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), "name", String.class, "All Users"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
if (IssueChangeUtil.checkCondition(!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "priority"), AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Priority: ");
  // "<no priority>" is the fallback for a missing priority. Like the real names, it goes through
  // HtmlStringUtil.html before it is appended.
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "priority"), "name", String.class, "<no priority>"))));
  ctx.append(" -&gt; ");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), "name", String.class, "<no priority>"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
if (IssueChangeUtil.checkCondition(!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "state"), AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>State: ");
  // The state names have no fallback text, unlike the priority, group, project and subsystem rows.
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "state"), "name", String.class, null))));
  ctx.append(" -&gt; ");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), "name", String.class, null))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
if (IssueChangeUtil.checkCondition(!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "project"), AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Project: ");
  // A project that has no link shows as "<undefined>" on whichever side lacks it.
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "project"), "name", String.class, "<undefined>"))));
  ctx.append(" -&gt; ");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), "name", String.class, "<undefined>"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
if (IssueChangeUtil.checkCondition(!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "subsystem"), AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "subsystem")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Subsystem: ");
  // A missing subsystem shows as "<no subsystem>". The comparison is on the linked entities, so
  // two different subsystems with the same name still produce a row.
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "subsystem"), "name", String.class, "<no subsystem>"))));
  ctx.append(" -&gt; ");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "subsystem"), "name", String.class, "<no subsystem>"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
// The assignee row compares the linked user entities. Each side is rendered with
// getVisibleNameWithLogin, unlike the author line, which uses getVisibleName.
if (IssueChangeUtil.checkCondition(!EntityOperations.equals(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "assignee"), AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Reassigned: ");
  ctx.append((HtmlStringUtil.html((((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "assignee"))))));
  ctx.append(" -&gt; ");
  ctx.append((HtmlStringUtil.html((((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"))))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
// Summaries are compared as strings with commons-lang ObjectUtils.equals, which treats two nulls
// as equal and does not throw on null. Only the notice is written; neither the old nor the new
// text is shown.
if (IssueChangeUtil.checkCondition(!ObjectUtils.equals((String)(String)PrimitiveAssociationSemantics.get(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "summary", String.class, null), (String)(String)PrimitiveAssociationSemantics.get(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Summary changed</p>");
  ctx.appendNewLine();
}
// The description is read as a blob string on each side and compared the same way. As with the
// summary, only a notice is written.
if (IssueChangeUtil.checkCondition(!ObjectUtils.equals(PrimitiveAssociationSemantics.getBlobAsString(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "description"), PrimitiveAssociationSemantics.getBlobAsString(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description")), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>Description changed</p>");
  ctx.appendNewLine();
}
// The removed attachments from onEnter pass through checkAttachmentSequence with the hasChanges
// array. The loop uses a raw Iterator over whatever that call returns and casts each element to
// Entity.
for (Iterator iterator = IssueChangeUtil.checkAttachmentSequence(((Iterable<Entity>)((Iterable<Entity>)ctx.getCurrentTemplateComponent().getTemplateVariables().get("removedAttachments"))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))).iterator(); iterator.hasNext();) {
  Entity obj = (Entity) iterator.next();
  ctx.appendIndent();
  // A removed attachment is marked with "-" and an added one with "+". Both otherwise produce the
  // same anchor markup.
  ctx.append("<p>-");
  ctx.append((("Attachment").toString()));
  ctx.append((" ").toString());
  ctx.append("<a");
  {
    // Every anchor in both attachment loops uses the same ref path and labeled input name,
    // "aLink". The id passes through ctx.checkId for each link rather than being built per
    // attachment.
    ctx.append((" cn=\""));
    ctx.append(((String)ctx.getCurrentTemplateComponent().getRefPath("aLink")));
    ctx.append("\"");
  }
  HtmlComponentUtil.addTemplateParamAttributes(ctx);
  ctx.append((" id=\""));
  ctx.append(HtmlStringUtil.html(((String)ctx.checkId("id", ((String)ctx.getCurrentTemplateComponent().getFullLabeledInputName("aLink"))))));
  ctx.append("\"");
  ctx.append((" href=\""));
  // The href is the attachment's persistent file URL from UrlUtil.getPersistentFileUrl, called
  // with two null arguments and true. The link text is the attachment's "name" property.
  ctx.append(HtmlStringUtil.html((((String)UrlUtil.getPersistentFileUrl(obj, null, null, Boolean.valueOf(true))))));
  ctx.append("\"");
  ctx.append(">");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(obj, "name", String.class, null))));
  ctx.append("</a>");
  ctx.append("</p>");
  ctx.appendNewLine();
}
// This loop repeats the removed-attachment markup for the addedAttachments variable, with "+" as
// the marker.
for (Iterator iterator = IssueChangeUtil.checkAttachmentSequence(((Iterable<Entity>)((Iterable<Entity>)ctx.getCurrentTemplateComponent().getTemplateVariables().get("addedAttachments"))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))).iterator(); iterator.hasNext();) {
  Entity obj = (Entity) iterator.next();
  ctx.appendIndent();
  ctx.append("<p>+");
  ctx.append((("Attachment").toString()));
  ctx.append((" ").toString());
  ctx.append("<a");
  {
    ctx.append((" cn=\""));
    ctx.append(((String)ctx.getCurrentTemplateComponent().getRefPath("aLink")));
    ctx.append("\"");
  }
  HtmlComponentUtil.addTemplateParamAttributes(ctx);
  ctx.append((" id=\""));
  ctx.append(HtmlStringUtil.html(((String)ctx.checkId("id", ((String)ctx.getCurrentTemplateComponent().getFullLabeledInputName("aLink"))))));
  ctx.append("\"");
  ctx.append((" href=\""));
  ctx.append(HtmlStringUtil.html((((String)UrlUtil.getPersistentFileUrl(obj, null, null, Boolean.valueOf(true))))));
  ctx.append("\"");
  ctx.append(">");
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(obj, "name", String.class, null))));
  ctx.append("</a>");
  ctx.append("</p>");
  ctx.appendNewLine();
}
// The affected-version rows are diffed with QueryOperations.exclude on the two affectsVersions
// collections, each wrapped as "Version"-typed iterables. Versions found only on prevIssue are
// listed with "-". For example, prev {1.0, 1.1} and now {1.1, 2.0} writes "-Affected version 1.0"
// here and "+Affected version 2.0" in the next loop.
for (Entity obj : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "affectsVersions"))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>-");
  ctx.append((("Affected version").toString()));
  ctx.append((" ").toString());
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(obj, "name", String.class, "<no version>"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
// The operands are swapped compared with the loop above, so this loop lists versions found only on
// the current issue.
for (Entity obj : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "affectsVersions"))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>+");
  ctx.append((("Affected version").toString()));
  ctx.append((" ").toString());
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(obj, "name", String.class, "<no version>"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
for (Entity obj : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "fixVersions"))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>-");
  // The fix-version rows take their label from getFixedVersionsTitle on the current issue, both
  // for removed and for added versions. A version without a name shows "<no version>".
  ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getFixedVersionsTitle(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))));
  ctx.append((" ").toString());
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(obj, "name", String.class, "<no version>"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
// The operands are swapped here, so versions present only on the current issue's fixVersions are
// marked "+".
for (Entity obj : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "fixVersions"))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>+");
  ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getFixedVersionsTitle(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))));
  ctx.append((" ").toString());
  ctx.append((HtmlStringUtil.html((String)(String)PrimitiveAssociationSemantics.get(obj, "name", String.class, "<no version>"))));
  ctx.append("</p>");
  ctx.appendNewLine();
}
// Link rows diff the getNonDraftLinks results of prevIssue and issue. Direction, label and target
// are then resolved against the separate "current" parameter instead of either of those two
// entities. isOutward on "current" chooses between the outward and the inward name of the link
// type.
for (Entity obj : IssueChangeUtil.checkIssueLinkSequence(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "Issue")).getNonDraftLinks(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue"))), ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getNonDraftLinks(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>-");
  if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).isOutward(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
    ctx.appendIndent();
    ctx.append((HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(obj, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(obj, "linkType")))));
    ctx.append("");
    ctx.appendNewLine();
  } else {
    ctx.appendIndent();
    ctx.append((HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(obj, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(obj, "linkType")))));
    ctx.appendNewLine();
  }
  ctx.append((" <a href=\""));
  // The linked issue is looked up with getLinkedIssue(obj, current) once for the URL argument,
  // once for the receiver and again for the title. The href is that issue's URL built for "user",
  // and the link text is its title.
  ctx.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current"))), "Issue")).getUrl(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")))))));
  ctx.append("\">");
  ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current"))), "Issue")).getTitle(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current"))))))));
  ctx.append("</a>");
  ctx.append("</p>");
  ctx.appendNewLine();
}
// The operands are swapped compared with the loop above, so this loop lists links that exist only
// on the current issue and marks them "+". The markup is otherwise the same.
for (Entity obj : IssueChangeUtil.checkIssueLinkSequence(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getNonDraftLinks(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "Issue")).getNonDraftLinks(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")))), ((boolean[])ctx.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
  ctx.appendIndent();
  ctx.append("<p>+");
  if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).isOutward(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")))) {
    ctx.appendIndent();
    ctx.append((HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(obj, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(obj, "linkType")))));
    ctx.appendNewLine();
  } else {
    ctx.appendIndent();
    ctx.append((HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(obj, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(obj, "linkType")))));
    ctx.appendNewLine();
  }
  ctx.append((" <a href=\""));
  ctx.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current"))), "Issue")).getUrl(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")))))));
  ctx.append("\">");
  ctx.append((HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current"))), "Issue")).getTitle(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getLinkedIssue(obj, ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("current"))))))));
  ctx.append("</a>");
  ctx.append("</p>");
  ctx.appendNewLine();
}
// The closing separator is followed by the "reason" text and then by the URL of the issue built
// for "user". These are written whichever headline and change rows were produced.
ctx.appendIndent();
ctx.append("<p>");
ctx.append(("--------------------").toString());
ctx.append("</p>");
ctx.appendNewLine();
ctx.appendIndent();
ctx.append("<p>");
// The reason parameter is appended directly as a string, without passing through
// HtmlStringUtil.html as the other values do.
ctx.append((String)((String)ctx.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
ctx.append("</p>");
ctx.appendNewLine();
ctx.appendIndent();
ctx.append("<p>");
ctx.append((HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity)ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
ctx.append("</p>");
ctx.appendNewLine();
  }
  
  /**
   * This template has no input bindings to populate, so the hook is left empty.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  
  /**
   * With a current parent component, a previous child registered under cnName is reused; otherwise
   * a new child is created with that name. Without a parent, a root instance named
   * "UpdatedIssueJabber" is created. In every case cnParams replaces the component's parameters,
   * including when an old child is reused.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext ctx, String cnName, Map<String, Object> cnParams) {
    TemplateComponent parentComponent = ctx.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentComponent != null) {
      TemplateComponent oldChildTemplateComponent = ctx.getOldChildTemplateComponent(cnName);
      if (oldChildTemplateComponent != null) {
        templateComponent = oldChildTemplateComponent;
      } else {
        templateComponent = new UpdatedIssueJabber_HtmlTemplateComponent(parentComponent, cnName);
      }
    } else {
      templateComponent = new UpdatedIssueJabber_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(cnParams);
    return templateComponent;
  }
}
