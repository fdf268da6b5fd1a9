/*
 * Builds the HTML body of a change notification by comparing two snapshots of one issue, the
 * "previous" and "next" parameters, and writing table rows for the differences it finds. onEnter
 * runs first. It stores the permission-filtered attachment differences and a one-element
 * seqRendered flag in the template variables. renderTemplate then walks a fixed order of sections:
 * single-valued fields, summary and description diffs, attachments, affected and fix versions,
 * links, and custom fields. Each section asks an IssueChangeUtil check whether to emit its rows
 * and passes the shared hasChanges array. In the sequence sections a header label is written only
 * when shouldRender returns true, and that call consumes the shared flag inside a transaction from
 * the executor built in createExecutor.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.DiffUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Renders the changes between the "previous" and "next" issue entities as a two-column HTML table,
 * with one row per changed field, attachment, version, link or custom field. It reads the
 * "previous", "next", "current", "to" and "hasChanges" template parameters, and "hasChanges" must
 * be a boolean[]. It also reads the "removedAttachments", "addedAttachments" and "seqRendered"
 * template variables set in onEnter.
 */
public class IssueChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The action controller handed to the superclass is null here. The parent component and the
   * parameter map are passed through as given, so the component is attached only by its parent.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * getTemplateComponent uses this constructor when a parent exists but has no old child of that
   * name. No parameters are passed, so getTemplateComponent sets them right after construction.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * This is the reverse of the parent-only constructors: the component gets an action controller
   * and its parameters, and the parent is null.
   */
  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * This is the only constructor that hands both a controller and a parent to the superclass. The
   * other five fill at least one of them with null.
   */
  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Components created without a parent or controller take the template name "IssueChange".
   */
  public IssueChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChange", templateParameters);
  }

  /**
   * getTemplateComponent uses this form when the builder has no current component. It then
   * supplies the parameters through setTemplateParameters, because nothing here receives them.
   */
  public IssueChange_HtmlTemplateComponent() {
    super(null, null, "IssueChange");
  }

  /**
   * Firing this event calls shouldRender and discards the result, but the seqRendered flag is
   * still set.
   */
  protected void initEventHandlers() {
    // getEventPath turns the local name "methodCall_shouldRender" into the key the handler is
    // registered under. This handler is the only caller of shouldRender outside renderTemplate, so
    // firing it before a render consumes the flag that the first labelled row would otherwise
    // take.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_shouldRender")) {

      public void handle() {
        shouldRender();
      }
    });
  }

  protected void createExecutor() {
    // shouldRender uses this executor to decide whether to join the thread's session or open its
    // own.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing is prepared here. The only per-render state this component builds is the set of
   * template variables that onEnter writes.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * renderTemplate reads the variables stored here, so they must be set before rendering.
   */
  protected void onEnter() {
    // Both attachment lists pass through applyPermissions before they are compared, so the
    // differences are taken between the filtered lists and not the raw ones.
    Iterable<Entity> previousAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("previous"), "Issue")).getAttachments((Entity)getTemplateParameters().get("previous")));
    // Every call in this file made through DnqUtils.getPersistentClassInstance follows this
    // pattern: the instance is looked up for an entity, and that same entity is then passed back
    // as one of the method's arguments. Changing which entity is looked up without changing the
    // argument, or the reverse, would mix data from two different entities.
    Iterable<Entity> nextAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("next"), "Issue")).getAttachments((Entity)getTemplateParameters().get("next")));
    // Removed means previous minus next, and added means next minus previous. For example,
    // previous {a, b} and next {b, c} give removed {a} and added {c}. An attachment present on
    // both sides produces no row.
    getTemplateVariables().put("removedAttachments", QueryOperations.exclude(previousAttachments, nextAttachments));
    getTemplateVariables().put("addedAttachments", QueryOperations.exclude(nextAttachments, previousAttachments));
    // The flag is a one-element array so that shouldRender and the sequence checks can change it
    // in place through the shared reference held in the template variables. It starts as false
    // each time onEnter runs.
    getTemplateVariables().put("seqRendered", new boolean[]{false});
  }

  /**
   * Writes the whole table into builderContext, and rootMap is not read. Parameters and variables
   * are fetched again through builderContext.getCurrentTemplateComponent() at each use instead of
   * being held in locals, so every read sees the component the builder is rendering. The sections
   * run in a fixed order, and the order matters: the flag shared by the attachment, version and
   * link sections is consumed by the first header label that gets written, so moving a section
   * changes which row carries a label.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Zero cell padding and spacing leave the spacing between rows and columns to the inline
    // padding-bottom and padding-right styles written on each cell below.
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each field row is written only when checkCondition accepts the inequality for that field.
    // The same hasChanges array object is passed to every row and loop, so anything a check writes
    // into it is seen by all later rows and by whoever supplied the parameter.
    // EntityOperations.equals compares the two associated entities, so when both sides are unset
    // they count as equal and no row appears.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "project"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "project"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      // The row is opened only after the condition holds, so a project that did not change leaves
      // nothing in the output, not even an empty row.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      // This increase covers the th and td lines of the row. The matching decrease comes just
      // before "</tr>", and any edit to the row must keep that pair balanced.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      // The label column takes a quarter of the table width and keeps its text at the top. A
      // header therefore stays level with the first line when the value cell holds two stacked
      // paragraphs.
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Project</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      // Value cells are bold while header cells are set to normal weight, which separates values
      // from labels with inline styles only.
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      // A zero margin stops the struck-through paragraph from adding default paragraph spacing
      // between the old value and the new value that follows it.
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      // The old value goes in a struck-through paragraph and the new value goes plainly below it.
      // "<undefined>" is the fallback text when a side has no project name.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "project")), "name", String.class, "<undefined>")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new value is written as bare text after the closing "</p>". Because the paragraph is a
      // block, the new value appears on the line below the struck-through old one. Both values
      // pass through HtmlStringUtil.html before they are appended.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "project")), "name", String.class, "<undefined>")));
      builderContext.appendNewLine();
      // This decrease pairs with the increase after the opening td tag. The next decrease, before
      // "</tr>", pairs with the increase after "<tr>".
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Compares the permittedGroup associations of the two snapshots as entities. Moving an issue
    // from no group to a group, or back, gives a row, and that row shows "All Users" on the side
    // where the group is missing.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "permittedGroup"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "permittedGroup"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Visible to Group</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      // A missing group is shown as "All Users" on both the old and the new side.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "permittedGroup")), "name", String.class, "All Users")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new side uses the same fallback as the old one, so an unset group reads "All Users" in
      // either position.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "permittedGroup")), "name", String.class, "All Users")));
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
    // Each side's type association is read twice, once for this condition and once for the cell
    // text below. None of these reads is cached in a local.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "type"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "type"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Type</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      // Type passes null as the fallback, unlike project, group, priority and subsystem, which
      // each supply fallback text.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "type")), "name", String.class, null)));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "type")), "name", String.class, null)));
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
    // A priority set on only one side differs from the unset side, so the row appears. For
    // example, previous unset and next named Major gives a struck-through "<no priority>" followed
    // by Major.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "priority"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "priority"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Priority</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "priority")), "name", String.class, "<no priority>")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "priority")), "name", String.class, "<no priority>")));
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
    // State uses the compact cell layout described below. Its condition is the same entity
    // comparison used by the rows above it.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "state"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "state"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">State</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      // In the State row the paragraph follows the opening td tag directly, and the new value
      // follows "</p>" directly, with no newline or extra indent level. The single decreaseIndent
      // below balances the increase made after "<tr>". Adding line breaks inside this cell would
      // need a matching increase and decrease pair.
      builderContext.append("\"><p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      // State passes null as the fallback on both sides, as Type does, so no placeholder text is
      // supplied for an unset state.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "state")), "name", String.class, null)));
      builderContext.append("</p>");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "state")), "name", String.class, null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Assignee changes compare the user entities themselves. Reassigning to a different user,
    // clearing the assignee, or setting one where there was none all make the two sides unequal,
    // so checkCondition receives true as its first argument.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "assignee"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "assignee"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Assignee</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      // The assignee's text comes from UserImpl.getVisibleNameWithLogin instead of a name
      // property, and no fallback text is passed.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "assignee"))));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The next assignee association is fetched twice on this line, once for the class lookup and
      // once as the method argument. The previous side above does the same.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "assignee"))));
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
    // Subsystem follows the project pattern: entities are compared for the condition, and "<no
    // subsystem>" is the text for an unset side.
    if (IssueChangeUtil.checkCondition(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "subsystem"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "subsystem"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Subsystem</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "subsystem")), "name", String.class, "<no subsystem>")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "subsystem")), "name", String.class, "<no subsystem>")));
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
    // ObjectUtils.equals is null-safe and treats two null summaries as equal, so a summary that is
    // absent on both sides gives no row.
    if (IssueChangeUtil.checkCondition(!(ObjectUtils.equals(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "summary", String.class, null), PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "summary", String.class, null))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      // Among the fixed rows, only summary and description compare primitive string values rather
      // than associated entities.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Summary</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The summary and description cells span two columns, unlike the other value cells.
      builderContext.append("<td colspan=\"2\" style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The diff is wrapped in a div instead of the paragraph pair used by the other rows, since
      // toHtmlDiff takes both texts and returns a single combined string.
      builderContext.append("<div>");
      // The diff receives the old and new text, three null arguments, and three style strings
      // built by ContentBuilder: a green background, a red background and an empty one. The
      // argument order decides which kind of diff span gets which style.
      builderContext.append(DiffUtil.toHtmlDiff(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "summary", String.class, null), PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "summary", String.class, null), null, null, null, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        // Green background style string. It is the first of the three style arguments after the
        // three nulls.
        builderContext.append("background-color: #E6FFE6");
      }
    }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        // Red background style string. It is the second style argument.
        builderContext.append("background-color: #FFE6E6");
      }
    }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      // The body writes nothing into its builder, so the third style argument carries no
      // declarations of its own.
      public void invoke(TBuilderContext builderContext) {
      }
    }, false)));
      // Unlike the field values elsewhere, the toHtmlDiff result is appended without
      // HtmlStringUtil.html, so its markup reaches the output as returned. The div closed here
      // bounds that markup inside this cell.
      builderContext.append("</div>");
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
    // The description is a blob read as a string. It is read once for this comparison and again on
    // each side for the diff below.
    if (IssueChangeUtil.checkCondition(!(ObjectUtils.equals(PrimitiveAssociationSemantics.getBlobAsString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "description"), PrimitiveAssociationSemantics.getBlobAsString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "description"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"2\" style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // The description diff uses the same three style strings as the summary diff. Each is
      // rebuilt here through its own ContentBuilder call rather than shared with the summary row.
      builderContext.append(DiffUtil.toHtmlDiff(PrimitiveAssociationSemantics.getBlobAsString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "description"), PrimitiveAssociationSemantics.getBlobAsString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "description"), null, null, null, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.append("background-color: #E6FFE6");
      }
    }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.append("background-color: #FFE6E6");
      }
    }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
      }
    }, false)));
      builderContext.append("</div>");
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
    // Removed attachments are the ones computed in onEnter. This loop passes both hasChanges and
    // the shared seqRendered array to checkAttachmentSequence.
    for(Iterator removedIterator = IssueChangeUtil.checkAttachmentSequence((Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("removedAttachments"), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateVariables().get("seqRendered"))).iterator(); removedIterator.hasNext();) {
      // The cast is needed because the iterator is raw. checkAttachmentSequence's result is
      // consumed as a plain Iterable.
      Entity removed = (Entity)removedIterator.next();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      // The label, when written, sits one indent level deeper inside the th. The decrease below
      // returns to the row level whether or not shouldRender let the label through.
      builderContext.increaseIndent();
      // The "Attachment" label is written only when shouldRender returns true. That call sets the
      // single seqRendered flag, which the attachment, version and link loops all share. While the
      // flag stays set, later rows in every one of those loops get an empty header cell. The same
      // array is passed to checkAttachmentSequence above.
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append("Attachment");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The anchor's attributes are written one at a time, and each value is closed with its own
      // quote before the next begins. The tag itself is closed only after href.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute is the reference path of the "aRem" element, and p0 is the attachment
      // converted to a string by the typeConvertManager bean. The id comes from checkId with the
      // labeled input name and the attachment. The added loop builds the same attributes under
      // "aAdd".
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("aRem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The typeConvertManager bean is looked up from ServiceLocator again for every removed
      // attachment row. Its string form of the attachment passes through HtmlStringUtil.html
      // before it is quoted.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(removed)));
      builderContext.append("\"");
      // Extra attributes from the builder context are appended between p0 and id, while the tag is
      // still open.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("aRem"), removed)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title gives the attachment's author, and adds the group only when the attachment has a
      // permitted group. For example, author X and group G give "Added by X for G", and with no
      // group it is just "Added by X". The wording is the same for removed and added attachments.
      builderContext.append(HtmlStringUtil.html(("Added by " + PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(removed, "author")), "fullName", String.class, null) + ((EntityOperations.equals(AssociationSemantics.getToOne(removed, "permittedGroup"), null) ? "" : (" for " + PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(removed, "permittedGroup")), "name", String.class, "All Users")))))));
      builderContext.append("\"");
      // The link colour and the absence of underline are set inline, as is every other style in
      // this table. No class attributes are written.
      builderContext.append(" style=\"color: #084B96;text-decoration: none\"");
      builderContext.append(" href=\"");
      // Both the link target and the text come from the attachment itself. The only difference
      // between removed and added rows is the line-through style on the paragraph.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(removed, null, null, true)));
      builderContext.append("\">");
      // The attachment's own name is the link text, with null as the fallback when it has none.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(removed, "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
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
    // Unlike the removed loop, this call does not receive seqRendered. The added rows therefore
    // read the flag in whatever state the code before them left it.
    for(Iterator addedIterator = IssueChangeUtil.checkAttachmentSequence((Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("addedAttachments"), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))).iterator(); addedIterator.hasNext();) {
      Entity added = (Entity)addedIterator.next();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append("Attachment");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // Using "aAdd" instead of "aRem" gives added links a different reference path and a
      // different labeled input name from removed links.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("aAdd"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(added)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("aAdd"), added)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(("Added by " + PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(added, "author")), "fullName", String.class, null) + ((EntityOperations.equals(AssociationSemantics.getToOne(added, "permittedGroup"), null) ? "" : (" for " + PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(added, "permittedGroup")), "name", String.class, "All Users")))))));
      builderContext.append("\"");
      builderContext.append(" style=\"color: #084B96;text-decoration: none\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(added, null, null, true)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(added, "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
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
    // Removed affected versions are the versions of previous minus those of next, and added
    // versions (below) are the reverse. Both sides are wrapped as "Version"-typed iterables before
    // the exclusion. Only the removed loop passes seqRendered.
    for(Entity removed : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "affectsVersions"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateVariables().get("seqRendered")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append("Affected version");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      // "<no version>" is the fallback when a version has no name.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(removed, "name", String.class, "<no version>")));
      builderContext.append("</p>");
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
    // The exclusion here is reversed: next's affected versions minus previous's, so a version on
    // both snapshots yields no row. For example, previous {1.0, 1.1} and next {1.1, 2.0} give
    // removed {1.0} and added {2.0}.
    for(Entity added : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "affectsVersions"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append("Affected version");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      // Added version paragraphs have no line-through and, unlike attachments, no link. The
      // version name is written as plain text.
      builderContext.append("margin: 0");
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(added, "name", String.class, "<no version>")));
      builderContext.append("</p>");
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
    // Fix versions follow the same pattern as affected versions, with the removed loop again
    // receiving the shared seqRendered flag.
    for(Entity removed : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "fixVersions"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateVariables().get("seqRendered")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        // The header text combines the previous issue's getFixedVersionsTitle with " version" on
        // its own line. The added loop uses the next issue's title instead.
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getFixedVersionsTitle((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"))));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The title and " version" are written on separate indented lines, and HTML collapses that
        // break and indent into whitespace. If getFixedVersionsTitle returned Fix, the header
        // would read as "Fix version".
        builderContext.append(" version");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(removed, "name", String.class, "<no version>")));
      builderContext.append("</p>");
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
    // Added fix versions take the header title from next. If getFixedVersionsTitle gives different
    // text for the two snapshots, removed and added rows can carry different titles.
    for(Entity added : IssueChangeUtil.checkVersionSequence(QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "fixVersions"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getFixedVersionsTitle((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" version");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0");
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(added, "name", String.class, "<no version>")));
      builderContext.append("</p>");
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
    // Links are compared using getNonDraftLinks on each side. Removed links are the ones on
    // previous but not on next, and added links are the reverse.
    for(Entity removed : IssueChangeUtil.checkIssueLinkSequence(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getNonDraftLinks((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getNonDraftLinks((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateVariables().get("seqRendered")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Only the label depends on shouldRender, and the direction check sits inside that branch.
      // Link rows that get no label never call isOutward.
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        // The "Link: " prefix and the link type name go on separate lines inside the th. In HTML
        // the break between them renders as whitespace after the prefix.
        builderContext.append("Link: ");
        builderContext.appendNewLine();
        // The direction of the link, and the issue at its other end, are worked out against the
        // "current" parameter, not against previous or next. An outward link shows the link type's
        // outward name, and any other link shows the inward name.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(removed, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(removed, "linkType"))));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(removed, "linkType"))));
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0;text-decoration: line-through");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Unlike attachment anchors, link anchors carry only href, with no cn, p0, id or title
      // attributes.
      builderContext.append("<a href=\"");
      // getLinkedIssue is called separately for the URL and for the title. The URL also takes the
      // "to" parameter.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("to"), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("\">");
      // The link text is the linked issue's title. Getting it calls getLinkedIssue twice more,
      // once for the class lookup and once as the argument, so each removed link row calls
      // getLinkedIssue four times across the URL and the title.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getTitle(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(removed, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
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
    // Added links are next's non-draft links minus previous's. hasChanges is passed but
    // seqRendered is not, matching the other added loops.
    for(Entity added : IssueChangeUtil.checkIssueLinkSequence(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getNonDraftLinks((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getNonDraftLinks((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).shouldRender()) {
        builderContext.appendIndent();
        builderContext.append("Link: ");
        builderContext.appendNewLine();
        // Direction is decided relative to "current" again. A link that was added between the
        // snapshots is therefore described from current's side, even though next is where it
        // appears.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(added, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(added, "linkType"))));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(added, "linkType"))));
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p style=\"");
      builderContext.append("margin: 0");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("to"), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getTitle(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getLinkedIssue(added, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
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
    // The candidates are the accessible custom fields of "current". A field is kept only where its
    // prototype's value on previous differs from its value on next according to
    // CustomFieldPrototypeImpl.equals.
    for(Entity customField : IssueChangeUtil.checkProjectCustomFieldSequence(Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).getAccessibleCustomFields((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        // This filter reads the template parameters through the builderContext of renderTemplate,
        // which the anonymous class captures.
        return !(CustomFieldPrototypeImpl.equals(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((AssociationSemantics.getToOne(it, "prototype")), "CustomFieldPrototype")).getValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), (AssociationSemantics.getToOne(it, "prototype"))), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((AssociationSemantics.getToOne(it, "prototype")), "CustomFieldPrototype")).getValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), (AssociationSemantics.getToOne(it, "prototype")))));
      }
    }), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      // Custom field rows come last, after every sequence section. Their header is the prototype's
      // name rather than a label gated by shouldRender.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"");
      builderContext.append("width: 25%;vertical-align: top;text-align: left;padding-right: 15px;padding-bottom: 1em;font-size: 14px;font-weight: normal");
      builderContext.append("\">");
      // The prototype name has a null fallback and no shouldRender check, so every custom field
      // row gets its own label, independent of the shared flag.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(customField, "prototype")), "name", String.class, null)));
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"");
      builderContext.append("font-size: 14px;padding-bottom: 1em;font-weight: bold");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each side is printed only when its value is non-null. A field that was cleared shows only
      // the struck-through old value, and a field newly set shows only the new value.
      if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((AssociationSemantics.getToOne(customField, "prototype")), "CustomFieldPrototype")).getValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), (AssociationSemantics.getToOne(customField, "prototype"))) != null) {
        builderContext.appendIndent();
        builderContext.append("<p style=\"");
        builderContext.append("margin: 0;text-decoration: line-through");
        builderContext.append("\">");
        // The displayed text comes from the project custom field's getValuePresentation for
        // previous, while the null test above uses the prototype's getValue for the same snapshot.
        builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValuePresentation((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), customField)));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((AssociationSemantics.getToOne(customField, "prototype")), "CustomFieldPrototype")).getValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), (AssociationSemantics.getToOne(customField, "prototype"))) != null) {
        builderContext.appendIndent();
        builderContext.append("<p style=\"");
        builderContext.append("margin: 0");
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValuePresentation((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), customField)));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      // This decrease pairs with the increase after the opening td tag. It runs even when neither
      // value paragraph was written, which keeps the indent balanced.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // These two decreases pair with the two increases made after the opening "<table>" and
    // "<tbody>" tags. Every row has to leave the indent level where it found it.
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
   * populateParameters is not used, so this component adds nothing when bindings are gathered.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  // True only while the seqRendered flag is unset; the first true call sets it.
  public boolean shouldRender() {
    // If this thread already holds the executor's own session, the flag is read inline in that
    // transaction. Otherwise a session is opened with prolog and closed with epilog in the finally
    // block. useExec records which path was taken so that the catch and finally blocks act only on
    // a session this call opened.
    ITransactionExecutor exec = this.executor;
    // The thread session is compared with the executor's own session by reference. Only when the
    // thread session is non-null and identical to getSession does the call run inline, without
    // opening a session.
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // For example, if getThreadSession returns null, the else branch runs prolog and sets useExec
    // to true, so start, the exception handoff and epilog all apply to this call.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        // start runs only on the path that called prolog, and it runs inside the try. A failure in
        // start therefore goes through the same catch and epilog as a failure while reading the
        // flag.
        exec.start();
      }
      // This reads the flag and sets it in the same call, so any caller that invokes shouldRender
      // has already used it up. A second call for the same row, or a call from the event handler,
      // returns false and leaves that row's header text empty.
      boolean shouldRender = !((boolean[])getTemplateVariables().get("seqRendered"))[0];
      if (shouldRender) {
        ((boolean[])getTemplateVariables().get("seqRendered"))[0] = true;
      }
      // Returning from inside the try still runs the finally block, so epilog happens after the
      // return value has been computed.
      return shouldRender;
    } catch (Throwable ex) {
      // When this call opened its own session, the failure goes to the executor and a
      // DoNothingException replaces it. Inside the caller's transaction the exception propagates
      // unchanged, and checked throwables are wrapped in a RuntimeException.
      if (useExec) {
        // handleException receives the original throwable before the DoNothingException is thrown.
        // The finally block still calls epilog with the session returned by prolog.
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        // tran here is the session that prolog returned, because useExec is true only on that
        // branch.
        exec.epilog(tran);
      }
    }
  }

  /**
   * Inside a parent component, an existing child component of that name is reused, and a new child
   * is created only if none exists. With no current component, a new root component is created
   * under the default name "IssueChange". In both cases the parameters are set here, because
   * neither of the constructors used here receives them.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // A reused child is the same object that existed before. Only its parameters are replaced
      // below.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueChange_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, the new instance takes the default name "IssueChange", and the
      // templateName argument is not used.
      templateComponent = new IssueChange_HtmlTemplateComponent();
    }
    // setTemplateParameters runs on both paths, so the caller's map becomes the component's
    // parameters whether the component is new or reused.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
