/*
 * Renders an HTML summary of how an issue changed between two snapshots, "previous" and "next",
 * which are read from the current template component's parameters. A third entity, "current",
 * decides link direction and which custom fields are listed. renderTemplate checks a fixed
 * sequence of fields; for each one whose values differ it writes a title div, then a block holding
 * the old value in an "old" element and the new value after it. Collection fields are compared
 * both ways with QueryOperations.exclude. Attachments are drawn by child
 * Attachment_HtmlTemplateComponent instances, which doBuildComponentTree creates under the same
 * names and parameters that renderTemplate later looks up. The static getTemplateComponent reuses
 * an earlier child of the same name or creates a new component.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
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
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component with the default name "IssueChange"; it declares no fields, so every input
 * arrives through the template parameters map that the builder context exposes.
 */
public class IssueChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form with no action controller: the parent component gives context, and the caller
   * chooses the template name and parameters.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without parameters; they must be set before rendering reads previous, next and
   * current, as getTemplateComponent does with setTemplateParameters.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form bound to an action controller, with no parent component.
   */
  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance under the fixed template name "IssueChange", with the given parameters and
   * neither controller nor parent.
   */
  public IssueChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChange", templateParameters);
  }

  /**
   * No-argument form that getTemplateComponent uses when the builder has no current component;
   * parameters are supplied afterwards.
   */
  public IssueChange_HtmlTemplateComponent() {
    super(null, null, "IssueChange");
  }

  /**
   * Installs an InheritTransactionExecutor as this component's executor; no other executor is set
   * up anywhere in this class.
   */
  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // All three entities come from the parameters of the component now on the builder, not from
    // rootMap, which this method never reads. A missing key gives null, and the casts pass null
    // through unchanged.
    final Entity previous = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous");
    final Entity next = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next");
    final Entity current = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current");

    // Each to-one field is compared by entity with EntityOperations.equals, and output is written
    // only on a change, so a field that did not change adds nothing to the page.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "project"), AssociationSemantics.getToOne(next, "project")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Project</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // The last argument of get is the default value, here the literal "<undefined>", used for
      // the name on the old side and again on the new side.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(previous, "project"), "name", String.class, "<undefined>")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The new value is written as bare text after the old div, inside the block, with no wrapper
      // of its own. Most scalar fields below repeat this old-then-new layout.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(next, "project"), "name", String.class, "<undefined>")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "permittedGroup"), AssociationSemantics.getToOne(next, "permittedGroup")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Visible to Group</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // "All Users" is the default name on both sides, so a group with that name and the default
      // would print the same text, although EntityOperations.equals still sees the two entities as
      // different and shows the block.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(previous, "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(next, "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "type"), AssociationSemantics.getToOne(next, "type")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Type</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // Type and state pass null as the default, so unlike project, group, priority, subsystem and
      // build they have no placeholder text for a missing name.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(previous, "type"), "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(next, "type"), "name", String.class, null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "priority"), AssociationSemantics.getToOne(next, "priority")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Priority</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // Moving from no priority to one named, for example, Major prints the "<no priority>"
      // default as the old value whenever get falls back to it.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(previous, "priority"), "name", String.class, "<no priority>")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(next, "priority"), "name", String.class, "<no priority>")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "state"), AssociationSemantics.getToOne(next, "state")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">State</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // State opens the block and the old div on one line and never raises the indent, so its
      // markup has the same nesting as the other blocks but different whitespace.
      builderContext.append("<div class=\"block\"><div class=\"old\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(previous, "state"), "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(next, "state"), "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Resolved is a Long timestamp, so it is compared with DateTimeOperations using the NE
    // comparison at millisOfSecond precision rather than entity identity.
    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(previous, "resolved", null), CompareType.valueOf("NE"), (Long) PrimitiveAssociationSemantics.get(next, "resolved", null), DateTimeFieldType.millisOfSecond())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Resolved Date</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each side is printed on its own, with the optimalPrecise formatter, or as "None" when that
      // side has no timestamp. A newly resolved issue therefore shows None as old and the date as
      // new.
      if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(previous, "resolved", null))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(previous, "resolved", null), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null, null)));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("None");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(next, "resolved", null))) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(next, "resolved", null), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null, null)));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("None");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "assignee"), AssociationSemantics.getToOne(next, "assignee")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Assignee</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      // The User implementation comes from DnqUtils.getPersistentClassInstance and is asked for
      // getVisibleNameWithLogin of the same entity. Every entity method in this class is reached
      // through this cast-then-call pattern.
      builderContext.append(HtmlStringUtil.html(((UserImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(previous, "assignee"), "User"))).getVisibleNameWithLogin(AssociationSemantics.getToOne(previous, "assignee"))));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((UserImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(next, "assignee"), "User"))).getVisibleNameWithLogin(AssociationSemantics.getToOne(next, "assignee"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "subsystem"), AssociationSemantics.getToOne(next, "subsystem")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Subsystem</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Subsystem uses a p element with class old instead of a div, so styling that targets
      // div.old will not apply to it.
      builderContext.append("<p class=\"old\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(previous, "subsystem"), "name", String.class, "<no subsystem>")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(next, "subsystem"), "name", String.class, "<no subsystem>")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Text fields are compared with ObjectUtils.equals, which treats two nulls as equal. The
    // change is shown as one inline diff instead of separate old and new copies.
    if (!(ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(previous, "summary", String.class, null), (String) PrimitiveAssociationSemantics.get(next, "summary", String.class, null)))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Summary</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // toHtmlDiff receives both strings, the class names for inserted, deleted and unchanged
      // runs, and three strings that ContentBuilder builds from closures that append nothing.
      builderContext.append(DiffUtil.toHtmlDiff((String) PrimitiveAssociationSemantics.get(previous, "summary", String.class, null), (String) PrimitiveAssociationSemantics.get(next, "summary", String.class, null), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
        }
      }, false)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Description is stored as a blob and read as a string on both sides, then goes through the
    // same null-aware comparison and diff as summary.
    if (!(ObjectUtils.equals(PrimitiveAssociationSemantics.getBlobAsString(previous, "description"), PrimitiveAssociationSemantics.getBlobAsString(next, "description")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Description</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.append(DiffUtil.toHtmlDiff(PrimitiveAssociationSemantics.getBlobAsString(previous, "description"), PrimitiveAssociationSemantics.getBlobAsString(next, "description"), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
        }
      }, false)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // exclude(previous attachments, next attachments) yields attachments that existed before and
    // are gone now. With previous {A, B} and next {B, C}, this loop sees A and the next loop sees
    // C; B appears in neither.
    for (Entity removed : QueryOperations.exclude(((IssueImpl)(DnqUtils.getPersistentClassInstance(previous, "Issue"))).getAttachments(previous), ((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getAttachments(next))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Attachment</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Only attachments that pass checkAccess are drawn through the attachment template. Any
      // other attachment appears as the plain text "is removed", so the change is still listed
      // without rendering the attachment.
      if (IssueAttachmentImpl.checkAccess(removed)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"old\">");
        {
          // The child name is derived from the "rat" prefix and the attachment, giving one child
          // per removed attachment. doBuildComponentTree computes the same name, which lets
          // getOldChildTemplateComponent return the child built in that pass.
          final String childTemplateName = ParameterUtil.getParameterString("rat", removed);
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          // The removed attachment is rendered against the previous snapshot, which is the issue
          // it still belongs to, and noActions is set to true for the child.
          childTemplateParameters.put("issue", previous);
          childTemplateParameters.put("a", removed);
          childTemplateParameters.put("noActions", true);
          TemplateComponent childTemplateComponent;
          // With a current component, an existing child of that name is reused with fresh
          // parameters, or a new child is created under it. Without one, a detached child is made
          // from the no-argument constructor.
          if (currentTemplateComponent != null) {
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The ref name and call parameter are set on both paths, before the child is registered
          // with the parent and rendered into the same builder.
          childTemplateComponent.setRefName("rat");
          childTemplateComponent.setCallParam(removed);
          final TemplateComponent parentTemplateCopmonent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateCopmonent != null) {
            parentTemplateCopmonent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child writes its own markup directly into builderContext, between the old div
          // opened above and the closing tag below.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("is removed");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Mirror of the removed loop with the exclude arguments swapped: the child uses the "aat"
    // prefix, takes the next snapshot as its issue and has no old wrapper div.
    for (Entity added : QueryOperations.exclude(((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getAttachments(next), ((IssueImpl)(DnqUtils.getPersistentClassInstance(previous, "Issue"))).getAttachments(previous))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Attachment</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (IssueAttachmentImpl.checkAccess(added)) {
        builderContext.appendIndent();
        {
          final String childTemplateName = ParameterUtil.getParameterString("aat", added);
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("issue", next);
          childTemplateParameters.put("a", added);
          childTemplateParameters.put("noActions", true);
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("aat");
          childTemplateComponent.setCallParam(added);
          final TemplateComponent parentTemplateCopmonent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateCopmonent != null) {
            parentTemplateCopmonent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        // Only a newline follows the child, because no wrapper div was opened before it in this
        // branch.
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("is added");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Version lists are wrapped in StaticTypedIterableDecorator with type "Version" before
    // exclude. A removed version appears only as an old entry, and an added one only as new text.
    for (Entity removed : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(previous, "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(next, "affectsVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Affected version</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The added-version block is written on a single line with no indent change, and the version
    // name sits directly inside the block.
    for (Entity added : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(next, "affectsVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(previous, "affectsVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">Affected version</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The title is built from getFixedVersionsTitle on the previous snapshot followed by "
    // version". The added loop below takes its title from the next snapshot instead.
    for (Entity removed : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(previous, "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(next, "fixVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">");
      builderContext.appendNewLine();
      // The title div holds two indented lines, the computed title and then " version", rather
      // than one joined string.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((IssueImpl)(DnqUtils.getPersistentClassInstance(previous, "Issue"))).getFixedVersionsTitle(previous)));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" version");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    for (Entity added : QueryOperations.exclude(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(next, "fixVersions")), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(previous, "fixVersions")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getFixedVersionsTitle(next)));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" version");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The build title comes only from getFixedBuildTitle on next. "Next build" is passed as the
    // default name for both sides.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(previous, "fixedInBuild"), AssociationSemantics.getToOne(next, "fixedInBuild")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getFixedBuildTitle(next)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(previous, "fixedInBuild"), "name", String.class, "Next build")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(next, "fixedInBuild"), "name", String.class, "Next build")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Takes the non-draft links of previous that are missing from next, and keeps only those that
    // pass the accept filter below.
    for (final Entity removed : Sequence.fromIterable(QueryOperations.exclude(((IssueImpl)(DnqUtils.getPersistentClassInstance(previous, "Issue"))).getNonDraftLinks(previous), ((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getNonDraftLinks(next))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        // only links whose other end is readable
        Entity target = ((IssueImpl)(DnqUtils.getPersistentClassInstance(current, "Issue"))).isOutward(it, current) ? AssociationSemantics.getToOne(it, "target") : AssociationSemantics.getToOne(it, "source");
        // Direction is judged against current, not previous or next. An outward link's far end is
        // its target and an inward link's far end is its source, and that issue must allow READ.
        return ((IssueImpl)(DnqUtils.getPersistentClassInstance(target, "Issue"))).isAccessible(OperationImpl.READ, target);
      }
    })) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The same isOutward test picks the link type's outward or inward name for the title, so the
      // wording reads from the side of current.
      if (((IssueImpl)(DnqUtils.getPersistentClassInstance(current, "Issue"))).isOutward(removed, current)) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType"))).getOutwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "linkType"), "IssueLinkType"))).getInwardName(AssociationSemantics.getToOne(removed, "linkType"))));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"old\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The anchor for a removed link sits inside the old div, which is opened on its own line
      // with an extra indent level.
      if (((IssueImpl)(DnqUtils.getPersistentClassInstance(current, "Issue"))).isOutward(removed, current)) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        // The href comes from the Issue template with an issueId query parameter holding the far
        // issue's id, converted through the typeConvertManager bean from ServiceLocator. The link
        // text is that issue's title.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue"))).getId(AssociationSemantics.getToOne(removed, "target")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "target"), "Issue"))).getTitle(AssociationSemantics.getToOne(removed, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue"))).getId(AssociationSemantics.getToOne(removed, "source")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "source"), "Issue"))).getTitle(AssociationSemantics.getToOne(removed, "source"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Mirror of the removed-link loop with the exclude arguments swapped and the same readability
    // filter. Here the anchor sits directly in the block, with no old wrapper.
    for (final Entity added : Sequence.fromIterable(QueryOperations.exclude(((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getNonDraftLinks(next), ((IssueImpl)(DnqUtils.getPersistentClassInstance(previous, "Issue"))).getNonDraftLinks(previous))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        // only links whose other end is readable
        Entity target = ((IssueImpl)(DnqUtils.getPersistentClassInstance(current, "Issue"))).isOutward(it, current) ? AssociationSemantics.getToOne(it, "target") : AssociationSemantics.getToOne(it, "source");
        return ((IssueImpl)(DnqUtils.getPersistentClassInstance(target, "Issue"))).isAccessible(OperationImpl.READ, target);
      }
    })) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueImpl)(DnqUtils.getPersistentClassInstance(current, "Issue"))).isOutward(added, current)) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType"))).getOutwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "linkType"), "IssueLinkType"))).getInwardName(AssociationSemantics.getToOne(added, "linkType"))));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((IssueImpl)(DnqUtils.getPersistentClassInstance(current, "Issue"))).isOutward(added, current)) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue"))).getId(AssociationSemantics.getToOne(added, "target")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "target"), "Issue"))).getTitle(AssociationSemantics.getToOne(added, "target"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue"))).getId(AssociationSemantics.getToOne(added, "source")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "source"), "Issue"))).getTitle(AssociationSemantics.getToOne(added, "source"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The field list comes from current alone. For each field, the prototype reads its value from
    // previous and from next, and CustomFieldPrototypeImpl.equals decides whether they differ.
    for (Entity cf : ((IssueImpl)(DnqUtils.getPersistentClassInstance(current, "Issue"))).getAccessibleCustomFields(current)) {
      if (!(CustomFieldPrototypeImpl.equals(((CustomFieldPrototypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype"))).getValue(previous, AssociationSemantics.getToOne(cf, "prototype")), ((CustomFieldPrototypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype"))).getValue(next, AssociationSemantics.getToOne(cf, "prototype"))))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"title\">");
        // The title is the prototype's name, passed through HtmlStringUtil.html like every other
        // dynamic text in this method.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cf, "prototype"), "name", String.class, null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"block\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each side is shown only when its raw value is non-null. Setting a field for the first
        // time shows just the new text, and clearing it shows just the old one.
        if (((CustomFieldPrototypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype"))).getValue(previous, AssociationSemantics.getToOne(cf, "prototype")) != null) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"old\">");
          // The displayed text comes from the project-level field's getValuePresentation, while
          // the null check above uses the prototype's raw getValue.
          builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl)(DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField"))).getValuePresentation(previous, cf)));
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        if (((CustomFieldPrototypeImpl)(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype"))).getValue(next, AssociationSemantics.getToOne(cf, "prototype")) != null) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl)(DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField"))).getValuePresentation(next, cf)));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Builds the attachment child components before rendering, with the same filters, names and
   * parameters as renderTemplate, so the render pass can look them up again by name. Scalar
   * fields, versions and links create no children and are not handled here.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Entity previous = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous");
    final Entity next = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next");

    for (Entity removed : QueryOperations.exclude(((IssueImpl)(DnqUtils.getPersistentClassInstance(previous, "Issue"))).getAttachments(previous), ((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getAttachments(next))) {
      // An attachment that fails checkAccess gets no child, which matches the plain-text branch in
      // renderTemplate.
      if (IssueAttachmentImpl.checkAccess(removed)) {
        final String childTemplateName = ParameterUtil.getParameterString("rat", removed);
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("issue", previous);
        childTemplateParameters.put("a", removed);
        childTemplateParameters.put("noActions", true);
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // The child is registered with the current component under its template name. Without a
          // current component it is built from the parameters map and registered nowhere.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
        }
        // buildComponentTree continues into the child's own tree building; no markup is written in
        // this pass.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Same steps for added attachments, using the "aat" prefix and next as the issue.
    for (Entity added : QueryOperations.exclude(((IssueImpl)(DnqUtils.getPersistentClassInstance(next, "Issue"))).getAttachments(next), ((IssueImpl)(DnqUtils.getPersistentClassInstance(previous, "Issue"))).getAttachments(previous))) {
      if (IssueAttachmentImpl.checkAccess(added)) {
        final String childTemplateName = ParameterUtil.getParameterString("aat", added);
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("issue", next);
        childTemplateParameters.put("a", added);
        childTemplateParameters.put("noActions", true);
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Left empty; nothing in this component registers bindings.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the child named templateName from the builder's earlier tree when one exists.
   * Otherwise it returns a new IssueChange component, placed under the current component when
   * there is one.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    TemplateComponent retComponent;
    if (currentTemplateComponent != null) {
      retComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (retComponent == null) {
        retComponent = new IssueChange_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      retComponent = new IssueChange_HtmlTemplateComponent();
    }
    // Parameters are set on every path, including a reused child, so previous, next and current
    // values left from an earlier build are replaced.
    retComponent.setTemplateParameters(templateParameters);
    return retComponent;
  }

}
