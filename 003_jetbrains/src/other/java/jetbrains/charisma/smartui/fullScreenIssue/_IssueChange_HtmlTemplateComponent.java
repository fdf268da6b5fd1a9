/*
 * Builds an HTML fragment of table rows that sets one issue snapshot against another and shows
 * only what differs. renderTemplate works through the fields in a fixed order: project, type,
 * priority, state, resolved date, assignee, subsystem, summary, description, attachments, affected
 * versions, fix versions, fixed-in-build and links. It writes each row straight into the shared
 * TBuilderContext, and every row balances its indent changes so the next row starts at the same
 * depth. Each attachment with access gets an Attachment child component. doBuildComponentTree
 * builds those children ahead of rendering, and renderTemplate finds them again by their
 * "rat"/"aat" names through getOldChildTemplateComponent. Every read goes back to the current
 * component's parameter map, so that map must hold previous, next and current before either pass
 * runs. getTemplateComponent is the static entry point that a calling template uses to obtain or
 * reuse an instance.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.panel.attachment.Attachment_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.DiffUtil;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Renders table rows showing what changed between two snapshots of an issue, passed as the
 * template parameters "previous" and "next". A third parameter, "current", is the issue against
 * which link direction is judged. A single-valued field gets a row only when the two snapshots
 * differ. A collection gets one row per element that was removed and one per element that was
 * added. All three parameters must be present, since every row reads them through
 * getCurrentTemplateComponent().
 */
public class _IssueChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form without an action controller. The parent, name and parameter map are handed to the
   * base constructor as given.
   */
  public _IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without parameters. getTemplateComponent uses it and then supplies the map through
   * setTemplateParameters, which has to happen before rendering because every row reads previous
   * and next from that map.
   */
  public _IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form. An action controller is given and there is no parent component.
   */
  public _IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form. Both the action controller and the parent are given.
   */
  public _IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a name argument use the template name "_IssueChange".
   */
  public _IssueChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "_IssueChange", templateParameters);
  }

  /**
   * Root form with the default name and no parameters. getTemplateComponent uses it when the
   * builder has no current component and sets the parameter map right after construction.
   */
  public _IssueChange_HtmlTemplateComponent() {
    super(null, null, "_IssueChange");
  }

  /**
   * Stores a new InheritTransactionExecutor in the inherited executor field each time it is
   * called, replacing whatever the field held before.
   */
  @Override
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the rows in a fixed sequence, each guarded by its own change test, so an unchanged
   * snapshot pair writes nothing at all. No block keeps a local copy of previous, next or current.
   * Each one fetches them again from builderContext.getCurrentTemplateComponent(), so all blocks
   * see the same map as long as the current component does not change during the call.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Project row, shown only when the linked project entities differ. The old value goes inside
    // div.old and the new value follows it unwrapped; the other single-valued rows use the same
    // layout. The "<undefined>" default stands in when a snapshot has no project. Like a real name
    // it passes through html(), so its angle brackets show as text.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "project"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "project")))) {
      // Indent pattern used by every row: appendIndent before each line and appendNewLine after
      // it. Starting at depth n, the tr sits at n, th and td at n+1, the cell content at n+2, and
      // the closing tags return to n. This lets the next row start exactly where this one did.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      // This increase is matched by the decrease just before the closing tr. Removing either one
      // would shift every later row.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Project</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      // Pairs with the decrease just before the closing td, so the cell content sits one level
      // deeper than the cell tags.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "project"), "name", String.class, "<undefined>")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new value follows the closing div on its own line with no wrapper. The old/new split
      // therefore rests only on which of the two carries class "old".
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "project"), "name", String.class, "<undefined>")));
      builderContext.appendNewLine();
      // Both indent levels opened in this row are closed here and before the closing tr, in
      // reverse order of opening.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Type row. As with project, the test compares the linked entities themselves. The names are
    // read only after a difference is found, so the row depends on which entity is linked, not on
    // whether the two names match.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "type"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "type")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Type</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // Unlike project and priority, no placeholder is given here. A snapshot without a type
      // passes the getter's null default to html().
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "type"), "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new type name is read the same way from next, again with null as the default.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "type"), "name", String.class, null)));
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
    // Priority row, built on the same entity-inequality test and the same old-then-new layout as
    // project and type.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "priority"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "priority")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Priority</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // "<no priority>" is shown for a snapshot without a priority and is escaped like any name.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "priority"), "name", String.class, "<no priority>")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new priority uses the same placeholder as the old one, so a priority that is set on
      // only one side shows the placeholder on the other.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "priority"), "name", String.class, "<no priority>")));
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
    // State row. Its markup is more compact than the others: the td and div.old open on one line,
    // and the old and new names run together on that same line.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "state"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "state")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>State</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The cell content is not indented a level deeper here. This row therefore has only one
      // increase (after tr) and one decrease (before the closing tr), which keeps it balanced.
      builderContext.append("<td><div class=\"old\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "state"), "name", String.class, null)));
      builderContext.append("</div>");
      // The new state name comes right after the closing div with no newline. Both names end up
      // inside one td line.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "state"), "name", String.class, null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Resolved dates are compared with NE at millisecond precision, so any difference of a
    // millisecond or more produces the row. Both values are read as Long millis.
    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "resolved", null), CompareType.valueOf("NE"), (Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "resolved", null), DateTimeFieldType.millisOfSecond())) {
      // The row layout matches the single-valued rows above: old value in div.old, new value after
      // it.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Resolved Date</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // Both sides are printed with the "optimalPrecise" formatter from the shared date format
      // table.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "resolved", null), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new side is formatted with the same "optimalPrecise" formatter, so both values read in
      // one style and can be compared by eye.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "resolved", null), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null, null)));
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
    // Assignee row. The test compares the linked user entities, so a change from one user to
    // another always yields a row, even when both display the same name.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "assignee"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "assignee")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Assignee</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // getPersistentClassInstance finds the persistent class for the entity's type ("User" here).
      // The same entity is then passed again as the argument to getVisibleNameWithLogin. The
      // Issue, IssueLinkType and User calls throughout follow this pattern.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "assignee"))));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new assignee is resolved the same way from next. getToOne is evaluated twice on this
      // side as well.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "assignee"))));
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
    // Subsystem row. The change test is the same entity comparison as project, type and priority.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "subsystem"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "subsystem")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Subsystem</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // This row marks the old value with a p element instead of a div. It carries the same "old"
      // class, so a style keyed on the class alone still applies.
      builderContext.append("<p class=\"old\">");
      // "<no subsystem>" is shown for a snapshot without a subsystem, escaped like the name.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "subsystem"), "name", String.class, "<no subsystem>")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new subsystem name, with the same placeholder when next has no subsystem.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "subsystem"), "name", String.class, "<no subsystem>")));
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
    // Summaries are compared with ObjectUtils.equals. Two nulls count as equal; one null and one
    // text count as different.
    if (!(ObjectUtils.equals((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "summary", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "summary", String.class, null)))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Summary</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This cell spans two columns and has no div.old. Both versions of the text are merged into
      // one diff instead of shown as an old/new pair.
      builderContext.append("<td colspan=\"2\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // The diff is appended without html(), because toHtmlDiff returns markup. Inserted, deleted
      // and unchanged runs are tagged with the diff-ins, diff-del and diff-eq classes. Each of the
      // three trailing arguments is rendered from a template block with no content.
      builderContext.append(DiffUtil.toHtmlDiff((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "summary", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "summary", String.class, null), "diff-ins", "diff-del", "diff-eq", (String) (new _FunctionTypes._return_P1_E0<String, TBuilderContext>() {
        public String invoke(TBuilderContext builderContext) {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
            }
          }, false);
        }
      }).invoke(builderContext), (String) (new _FunctionTypes._return_P1_E0<String, TBuilderContext>() {
        // Second of the three identical empty blocks. Java evaluates the arguments left to right,
        // so all three strings are built before toHtmlDiff runs.
        public String invoke(TBuilderContext builderContext) {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
            }
          }, false);
        }
      }).invoke(builderContext), (String) (new _FunctionTypes._return_P1_E0<String, TBuilderContext>() {
        // Third empty block. Its result, like the other two, is cast to String and passed as a
        // trailing argument of toHtmlDiff.
        public String invoke(TBuilderContext builderContext) {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
            }
          }, false);
        }
      }).invoke(builderContext)));
      // Closes the div that wraps the diff markup. The diff sits on the same line as the opening
      // div.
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
    // The description is a blob. It is read as a string both for the comparison and for the diff.
    if (!(ObjectUtils.equals(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "description"), PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "description")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Like the summary, the description cell spans two columns and holds a single merged diff.
      builderContext.append("<td colspan=\"2\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // getBlobAsString runs again here for each side, so the description is read twice per
      // snapshot: once for the equality test and once for the diff. The class names and the three
      // empty blocks match the summary diff.
      builderContext.append(DiffUtil.toHtmlDiff(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "description"), PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "description"), "diff-ins", "diff-del", "diff-eq", (String) (new _FunctionTypes._return_P1_E0<String, TBuilderContext>() {
        public String invoke(TBuilderContext builderContext) {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
            }
          }, false);
        }
      }).invoke(builderContext), (String) (new _FunctionTypes._return_P1_E0<String, TBuilderContext>() {
        public String invoke(TBuilderContext builderContext) {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
            }
          }, false);
        }
      }).invoke(builderContext), (String) (new _FunctionTypes._return_P1_E0<String, TBuilderContext>() {
        public String invoke(TBuilderContext builderContext) {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
            }
          }, false);
        }
      }).invoke(builderContext)));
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
    // Attachments removed in this change: exclude yields those on previous but not on next. This
    // loop and its checkAccess test must stay in step with doBuildComponentTree, which builds the
    // same children under the same names.
    for (Entity removed : QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))) {
      // Example: if previous has attachments {A, B} and next has {B, C}, this loop yields A and
      // the added-attachments loop below yields C. B, present on both sides, gets no row at all.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Attachment</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Every removed attachment gets a row, whether or not access is granted. Only the cell
      // content differs, so the number of Attachment rows equals the number of removed
      // attachments.
      if (IssueAttachmentImpl.checkAccess(removed)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"old\">");

        // A new map is built on every pass, one for each child component.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The child gets the previous snapshot as its issue, because the attachment is no longer
        // on next.
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"));
        childTemplateParameters.put("a", removed);
        // The keys issue, a and noActions must match those set in doBuildComponentTree. A child
        // reused from there has its parameters replaced by this map, so a missing or renamed key
        // here would replace what the earlier pass set.
        childTemplateParameters.put("noActions", true);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name combines "rat" with the attachment, so each removed attachment has its
          // own stable name. An old component with that name is reused and only its parameters are
          // replaced, so the child survives re-renders.
          String childTemplateName = ParameterUtil.getParameterString("rat", new Object[]{removed});
          // Looks up a child left by an earlier build under the same name, such as one made by
          // doBuildComponentTree. When one exists it is reused instead of rebuilt.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            // No earlier child exists, so a new one is made with this component as parent, under
            // the per-attachment name and with the fresh map.
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created through the no-argument constructor
          // and its parameters are set afterwards. No per-attachment name is chosen on this path.
          childTemplateComponent = new Attachment_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name and call param are recorded on the child. Registering it under its template
        // name lets the next render find it again through getOldChildTemplateComponent.
        childTemplateComponent.setRefName("rat");
        childTemplateComponent.setCallParam(removed);
        // The current component is fetched again and checked for null on its own, matching the
        // check made before the child was chosen.
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child renders into the same builder, inside the open div.old and at the current
        // indent.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


        // Closes div.old once the child has written its markup inside it.
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // Without access, only the words "is removed" are written, so nothing about the attachment
        // itself appears.
        builderContext.appendIndent();
        builderContext.append("is removed");
        builderContext.appendNewLine();
      }
      // This decrease pairs with the increase after the opening td. The access and no-access
      // branches both reach it, so the row stays balanced either way.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Attachments added in this change: on next but not on previous. Their children are named with
    // "aat" rather than "rat", which keeps removed and added children apart.
    for (Entity added : QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))) {
      // Each added attachment gets its own row with the same header as a removed one. Only the
      // cell content shows whether it was added.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Attachment</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (IssueAttachmentImpl.checkAccess(added)) {
        // The indent is written before the child renders. There is no div.old, so the child's
        // first output starts on this indented line.
        builderContext.appendIndent();
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // An added attachment is shown against the next snapshot.
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"));
        childTemplateParameters.put("a", added);
        childTemplateParameters.put("noActions", true);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The "aat" prefix keeps this child's name apart from the removed attachment's "rat"
          // name. The same attachment entity can therefore appear in both loops without their
          // names colliding.
          String childTemplateName = ParameterUtil.getParameterString("aat", new Object[]{added});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            // A new added-attachment child gets this component as parent and is given the
            // next-snapshot map.
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is built through the no-argument constructor, the
          // same way as in the removed-attachments loop.
          childTemplateComponent = new Attachment_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("aat");
        childTemplateComponent.setCallParam(added);

        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registers the child under its own template name. That name is the one the lookup above
          // used, so a later render can find it again.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Unlike the removed case, no div.old wraps this child, so the attachment is presented as
        // a current value.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


        // Only a newline follows the child. Nothing was opened around it, so there is nothing to
        // close.
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        // Without access, only the words "is added" are written.
        builderContext.append("is added");
        builderContext.appendNewLine();
      }
      // Closes the indent level opened after the td. Both branches of the access test pass through
      // here.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Affected versions removed: in previous but not in next. StaticTypedIterableDecorator tags
    // both sides as "Version" for exclude. Each removed name is shown in div.old.
    for (Entity removed : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "affectsVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Affected version</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // Each removed version name is escaped and placed in div.old. There is no default, so a
      // version with no name passes null to html().
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null)));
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
    // Added affected versions: the same exclude with the arguments swapped, so the result is next
    // minus previous.
    for (Entity added : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "affectsVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Affected version</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The td is opened without a following newline or extra indent. The version name sits on the
      // same line, and the row's single increase is undone before the closing tr.
      builderContext.append("<td>");
      // An added affected version is written straight into the cell with no div.old, marking it as
      // the current value.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Removed fix versions, computed the same way as the affected versions but over the
    // fixVersions collection.
    for (Entity removed : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "fixVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The header is spread over several lines, unlike the fixed "Affected version" text. HTML
      // collapses the newline, the indent and the leading space of " version" into one gap between
      // the title and that word.
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The header title comes from getFixedVersionsTitle of the previous snapshot here, and of
      // next in the added loop, with " version" after it.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getFixedVersionsTitle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" version");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // The removed fix version's name goes into div.old, just as for the affected versions.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null)));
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
    // Added fix versions: next minus previous. The header title below is read from next.
    for (Entity added : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "fixVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The header title comes from the next snapshot here. A removed and an added fix version in
      // the same change may therefore carry headers from different snapshots.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getFixedVersionsTitle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" version");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // An added fix version is written without div.old, like the added affected versions.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Fixed-in-build row. The header title is always taken from next, even though the old value is
    // shown as well. "Next build" is shown for a side with no build linked.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "fixedInBuild"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "fixedInBuild")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      // The header is written inline within th. Unlike the fix-version rows, it has no line breaks
      // inside the header.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getFixedBuildTitle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))));
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // The old build name goes into div.old, with "Next build" when previous has no build.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "fixedInBuild"), "name", String.class, "Next build")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new build name, with the same fallback text when next has no build linked.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "fixedInBuild"), "name", String.class, "Next build")));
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
    // Link rows. exclude keeps the links present in previous but not in next. The filter then
    // drops any link whose far end the user cannot READ. The far end is the target when the link
    // is outward from "current" and the source otherwise, so direction is judged against
    // "current", not against the snapshot being compared.
    for (Entity removed : Sequence.fromIterable(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getNonDraftLinks((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getNonDraftLinks((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))).where(new IWhereFilter<Entity>() {
      // Called once for each link left by exclude. A false result drops the link before anything
      // is written, so an unreadable link produces no row, header or anchor. builderContext can be
      // used inside this anonymous class because renderTemplate declares it final.
      public boolean accept(Entity it) {
        // The same outward test picks the far end twice: once to find its persistent class and
        // once as the argument to isAccessible. Both choices must take the same branch, or the
        // access check would run on one end while asking about the other.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(it, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")) ? AssociationSemantics.getToOne(it, "target") : AssociationSemantics.getToOne(it, "source"), "Issue")).isAccessible(OperationImpl.READ.get(), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(it, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")) ? AssociationSemantics.getToOne(it, "target") : AssociationSemantics.getToOne(it, "source"));
      }
    })) {
      // One row for each removed link that passed the READ filter.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The header shows the link type's outward name when the link points away from "current" and
      // its inward name otherwise. The body below uses the same test, so the label and the linked
      // issue always describe the same end.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(removed, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
        builderContext.appendIndent();
        // The outward name comes from the link's linkType entity, through the IssueLinkType
        // persistent class.
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        // The inward name comes from the same linkType entity when the link is not outward from
        // current.
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      }
      // Closes the header's inner indent. Both naming branches arrive here at the same depth.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A removed link is wrapped in div.old. The added-link loop below writes its anchor straight
      // into the cell.
      builderContext.append("<div class=\"old\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The same outward test picks the end for the anchor. If it reports true for current, the
      // target end is used for the access check, the label and the link. Otherwise the source end
      // is used for all three.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(removed, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        // The issue URL is built from the far end's id. It goes through html() because it sits
        // inside a quoted href attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue")).getId(AssociationSemantics.getToOne(removed, "target")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        // Closes the quoted href attribute and the opening anchor tag before the title is written.
        builderContext.append("\">");
        // The anchor text is the target issue's title, escaped so that markup in a title shows as
        // text.
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue")).getTitle(AssociationSemantics.getToOne(removed, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        // Same URL construction as the outward branch, but from the source end's id. The
        // typeConvertManager bean is looked up on each call.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue")).getId(AssociationSemantics.getToOne(removed, "source")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // The source issue's title becomes the anchor text, escaped like the target's.
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue")).getTitle(AssociationSemantics.getToOne(removed, "source"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // Closes the indent opened inside div.old, before the div itself is closed.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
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
    // Added links: present in next but not in previous. They pass through the same READ filter on
    // the far end as the removed links above.
    for (Entity added : Sequence.fromIterable(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getNonDraftLinks((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getNonDraftLinks((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))).where(new IWhereFilter<Entity>() {
      // Same filter as for removed links. It keeps an added link only when READ is granted on the
      // far end, judged against current.
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(it, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")) ? AssociationSemantics.getToOne(it, "target") : AssociationSemantics.getToOne(it, "source"), "Issue")).isAccessible(OperationImpl.READ.get(), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(it, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")) ? AssociationSemantics.getToOne(it, "target") : AssociationSemantics.getToOne(it, "source"));
      }
    })) {
      builderContext.appendIndent();
      // One row for each added link that passed the filter.
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Picks the outward or inward label against current, exactly as for removed links.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(added, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // No div.old here. The anchor is written one level inside the td, and the decrease before
      // the closing td returns to the row's depth.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"), "Issue")).isOutward(added, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        // Target-side URL for an added outward link, built the same way as for removed links.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue")).getId(AssociationSemantics.getToOne(added, "target")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue")).getTitle(AssociationSemantics.getToOne(added, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        // Source-side URL for an added inward link.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue")).getId(AssociationSemantics.getToOne(added, "source")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // The source issue's title, escaped, is the anchor text.
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue")).getTitle(AssociationSemantics.getToOne(added, "source"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // Closes the cell's indent level. Both anchor branches end at the same depth.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
  }  //renderTemplate

  /**
   * Builds the attachment child components without writing markup. It must visit the same
   * attachments, apply the same checkAccess test and use the same "rat"/"aat" names as
   * renderTemplate. If they drift apart, renderTemplate will not find the child it expects and
   * will create a fresh one.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Same exclude as in renderTemplate: attachments on previous but not on next. Only the
    // children are built here. No markup is written.
    for (Entity removed : QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))) {
      // An attachment that fails checkAccess gets no child, matching renderTemplate, which writes
      // plain text for it instead.
      if (IssueAttachmentImpl.checkAccess(removed)) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The parameters match those renderTemplate will set: previous as issue, the attachment as
        // a, noActions true.
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"));
        childTemplateParameters.put("a", removed);
        childTemplateParameters.put("noActions", true);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The "rat" name is derived from the attachment exactly as in renderTemplate, which is
          // what lets the render pass find this child again.
          String childTemplateName = ParameterUtil.getParameterString("rat", new Object[]{removed});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // The branches are in the reverse order from renderTemplate, but the effect is the same:
          // reuse with new parameters, or create new.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // A reused or new child is registered under the current component before its own tree is
          // built.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is made from its parameters alone and is not
          // registered anywhere.
          childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
        }
        // The child then builds its own subtree with the same builder context, so its descendants
        // exist before rendering.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Added attachments, next minus previous, mirroring the added loop in renderTemplate.
    for (Entity added : QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))) {
      if (IssueAttachmentImpl.checkAccess(added)) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // An added attachment's child is tied to the next snapshot, as in renderTemplate.
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"));
        childTemplateParameters.put("a", added);
        childTemplateParameters.put("noActions", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The "aat" name matches the one renderTemplate computes for the same attachment.
          String childTemplateName = ParameterUtil.getParameterString("aat", new Object[]{added});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration here is unconditional because this branch has already checked that the
          // current component is not null.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the map constructor is used, which gives the child
          // Attachment's own default name.
          childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
        }
        // The added child's subtree is built in the same pass, right after registration.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * This template has no inputs, so there is nothing to populate.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the old child with this name under the current component, or a new one. Parameters are
   * always overwritten with the given map. With no current component a root instance is created,
   * and templateName is ignored in favour of the default "_IssueChange".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Looks up a child left by an earlier build under the requested name, so a repeated call
      // reuses the instance.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // No earlier child exists, so a new one is made under the current component without
        // parameters. They are set just below.
        templateComponent = new _IssueChange_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Root case: the no-argument constructor fixes the name "_IssueChange".
      templateComponent = new _IssueChange_HtmlTemplateComponent();
    }
    // Runs on every path, so a reused component always carries the caller's newest map of
    // previous, next and current.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
