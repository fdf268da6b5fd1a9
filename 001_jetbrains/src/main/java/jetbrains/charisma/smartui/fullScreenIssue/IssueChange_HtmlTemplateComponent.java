/*
 * Renders the HTML for one change between two snapshots of an issue, passed as the "previous" and
 * "next" template parameters, with "current" used for link history and field prototypes. A
 * before-render handler first computes the legacy field-change map and the attachments found on
 * only one side, storing them in fields that renderTemplate and doBuildComponentTree both read.
 * renderTemplate then emits one titled block per kind of difference (attachments, project, visible
 * group, resolved date, summary, description, links, custom and legacy fields) and skips any kind
 * with no difference. Single attachments and field changes are delegated to child template
 * components, which doBuildComponentTree creates or reuses the same way without writing markup.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.panel.attachment.Attachment_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.DiffUtil;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkHistory;
import jetbrains.youtrack.links.persistent.Link;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The three fields hold state derived for one render; each run of the before-render handler
 * overwrites them, so an instance reflects only the last previous/next pair it was prepared with,
 * and both rendering methods need that handler to have run first.
 */
public class IssueChange_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Legacy field changes keyed by string, computed from the previous and next snapshots. The map
   * is handed to every MergedFieldChange built for a custom field, and its own values are rendered
   * afterwards as separate rows.
   */
  private Map<String, LegacyFieldChange> legacyFieldChanges;
  /**
   * Attachments of the previous snapshot that the next snapshot lacks; rendered as removed
   * attachments.
   */
  private List<Entity> prevAttachments;
  /**
   * Attachments of the next snapshot that the previous snapshot lacks; rendered as added
   * attachments.
   */
  private List<Entity> nextAttachments;

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass to the superclass; whichever is not given is passed as null.
   */
  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component uses "IssueChange", the same name the
   * no-argument constructor below uses.
   */
  public IssueChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChange", templateParameters);
  }

  public IssueChange_HtmlTemplateComponent() {
    super(null, null, "IssueChange");
  }

  /**
   * Installs the before-render handler that fills the three fields. Nothing else in this class
   * assigns them, so renderTemplate and doBuildComponentTree, which iterate the attachment lists
   * directly, depend on this handler having run for the current parameters.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The legacy change map is computed once here and shared by every custom-field change
        // later, instead of being rebuilt for each prototype.
        legacyFieldChanges = IssueChangeUtil.getLegacyFieldChanges(((Entity) getTemplateParameters().get("previous")), ((Entity) getTemplateParameters().get("next")));
        // Both snapshots are read through the IssueImpl persistent class so that each side's
        // attachment set is taken as it was in that snapshot.
        Iterable<Entity> nextAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("next")), "Issue")).getAttachments(((Entity) getTemplateParameters().get("next")));
        Iterable<Entity> prevAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("previous")), "Issue")).getAttachments(((Entity) getTemplateParameters().get("previous")));
        // exclude keeps the entries of its first argument that are absent from its second, so
        // these two lines produce a symmetric difference. Example: previous holds {A, B} and next
        // holds {B, C}; nextAttachments becomes [C] and prevAttachments becomes [A], while B,
        // present on both sides, is not shown at all.
        nextAttachments = Sequence.fromIterable(QueryOperations.exclude(nextAttaches, prevAttaches)).toListSequence();
        // Both results are materialised as lists, so later loops see a fixed snapshot rather than
        // re-running the query on each pass.
        prevAttachments = Sequence.fromIterable(QueryOperations.exclude(prevAttaches, nextAttaches)).toListSequence();
      }
    };
  }

  /**
   * Writes markup straight into builderContext. Every snapshot is looked up again from the current
   * template component's parameters at each use rather than cached, so the values always come from
   * the component being rendered. The increaseIndent and decreaseIndent calls are paired within
   * each block; an unbalanced edit shifts the indentation of everything rendered after it.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The Attachment block, including its title, is emitted only when at least one side of the
    // symmetric difference is non-empty; if both lists are empty no attachment markup appears.
    if (!(QueryOperations.isEmpty(prevAttachments)) || !(QueryOperations.isEmpty(nextAttachments))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Attachment</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Removed attachments are listed before added ones, each in its own change-block span.
      for (Entity removed : prevAttachments) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"change-block\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Attachments that pass checkAccess are rendered in full by a child Attachment component;
        // the others get only a fixed placeholder text, so no name or content of such an
        // attachment reaches the page.
        if (IssueAttachmentImpl.checkAccess(removed)) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"old\">");
          // The child gets the previous snapshot as its issue, since that is the snapshot where a
          // removed attachment still existed, and noActions set to true so the change history
          // shows it without actions.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")));
          childTemplateParameters.put("a", removed);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (null != currentTemplateComponent) {
            // The child name is derived from the "rat" prefix and the attachment entity, giving
            // each removed attachment its own slot among this component's children instead of one
            // shared name.
            String childTemplateName = ParameterUtil.getParameterString("rat", removed);
            // A child already built under that name is reused with fresh parameters; otherwise a
            // new one is created with this component as its parent.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (null == childTemplateComponent) {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component there is no parent to attach to, so a standalone child is
            // created and given the parameters separately.
            childTemplateComponent = new Attachment_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The reference name and call parameter set here match the prefix and entity used to
          // derive the child name above.
          childTemplateComponent.setRefName("rat");
          childTemplateComponent.setCallParam(removed);
          // The child is registered with the current component under its template name so later
          // lookups by that name can find it again.
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (null != currentTemplateComponent1) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child's markup lands inside the "old" span opened above, and that span is closed
          // right after it.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"attach\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"attach-info\"");
          builderContext.append(">Secured attachment removed</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      // Added attachments follow the same pattern as removed ones, but their child markup is not
      // wrapped in an "old" span.
      for (Entity added : nextAttachments) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"change-block\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (IssueAttachmentImpl.checkAccess(added)) {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          // An added attachment exists in the next snapshot, so that snapshot becomes the child's
          // issue parameter.
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")));
          childTemplateParameters.put("a", added);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (null != currentTemplateComponent) {
            // Uses the "aat" prefix, so an added and a removed attachment derive different child
            // names even when their entity is the same.
            String childTemplateName = ParameterUtil.getParameterString("aat", added);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (null == childTemplateComponent) {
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
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (null != currentTemplateComponent1) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"attach\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"attach-info\"");
          builderContext.append(">Secured attachment added</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      // Closes the change-wrapper div opened before the two loops and undoes its indent.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The Project block appears only when the project linked from previous differs from the one
    // linked from next according to EntityOperations.equals.
    if (!(EntityOperations.equals((AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "project")), ((Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "project"))))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Project</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Each side shows the project name, with "<noname>" passed as the fallback value, then a
      // comma and the issue id read from that same snapshot. Example: a move from project Alpha to
      // Beta renders as "Alpha, <old id>" then the arrow, then "Beta, <new id>", each part
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "project")), "name", String.class, "<noname>"))));
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"value-delimiter\"");
      // The right arrow entity separates the old value from the new one; the same separator is
      // used in the group and resolved-date blocks.
      builderContext.append(">&rarr;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"single-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "project")), "name", String.class, "<noname>"))));
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Same old-to-new layout as the project block, driven by a difference in the permittedGroup
    // association between the two snapshots.
    if (!(EntityOperations.equals((AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "permittedGroup")), ((Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "permittedGroup"))))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Visible to Group</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // "All Users" is passed as the fallback for the group name, so a side with no group name
      // shows that text.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "permittedGroup")), "name", String.class, "All Users"))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"value-delimiter\"");
      builderContext.append(">&rarr;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"single-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "permittedGroup")), "name", String.class, "All Users"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The resolved timestamps (Longs) are compared for inequality at millisecond-of-second
    // granularity, and the Resolved Date block appears only when they differ.
    if (DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "resolved", null)), CompareType.NE, ((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "resolved", null)), DateTimeFieldType.millisOfSecond())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Resolved Date</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // A set previous date is converted into the current user's time zone, printed with the
      // "optimalPrecise" formatter and escaped; an unset date prints "None".
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "resolved", null)))) {
        builderContext.append(HtmlStringUtil.html((DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "resolved", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null))));
      } else {
        builderContext.append("None");
      }
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"value-delimiter\"");
      builderContext.append(">&rarr;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"");
      // Whether the new-value span gets the single-value class depends on the previous resolved
      // date being set, not on the next one.
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "resolved", null)))) {
        builderContext.append("single-value");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The next date is converted and formatted the same way as the previous one, or shown as
      // "None" when unset.
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "resolved", null)))) {
        builderContext.append(HtmlStringUtil.html((DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "resolved", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null))));
      } else {
        builderContext.append("None");
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The Summary block appears when notEqualNullSafe reports a difference, which also covers one
    // side being null and the other not.
    if (IssueChange_HtmlTemplateComponent.notEqualNullSafe(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "summary", String.class, null)), ((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "summary", String.class, null)))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Summary</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // The diff marks inserted, deleted and unchanged text with the diff-ins, diff-del and
      // diff-eq classes; the three further arguments are strings built from empty content
      // builders.
      builderContext.append(DiffUtil.toHtmlDiff(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous"), "summary", String.class, null)), ((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "summary", String.class, null)), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Both descriptions are trimmed to null before comparing, so whitespace-only edits produce no
    // block. Example: null versus "   " gives null and null, so no difference; " text" versus
    // "text " gives "text" and "text", also no difference.
    if (IssueChange_HtmlTemplateComponent.notEqualNullSafeText(org.apache.commons.lang.StringUtils.trimToNull(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "description")), org.apache.commons.lang.StringUtils.trimToNull(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "description")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Description</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      // The diff itself is computed on the untrimmed descriptions, so whitespace does appear in it
      // when some other difference has made the block show.
      builderContext.append(DiffUtil.toHtmlDiff(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), "description"), PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "description"), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
        }
      }, false)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Removed links come from IssueLinkHistory using the current issue together with both
    // snapshots; each one gets its own titled block.
    for (Link removed : IssueLinkHistory.getRemovedLinks(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">");
      // The block title is the link's capitalized role, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(removed.getCapitalizedRole()));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Removed links are wrapped in an "old" div, which added links below do not get.
      builderContext.append("<div class=\"old\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"");
      // The anchor gets the "resolved" class when IssueStateService reports the linked issue as
      // resolved; otherwise the class attribute is left empty.
      if (IssueStateService.isResolved(removed.getTo())) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The href points to the "Issue" template with the target's id as the issueId query
      // parameter, converted by the typeConvertManager bean and escaped for the attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(removed.getTo(), "Issue")).getId(removed.getTo()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(removed.getTo(), "Issue")).getTitle(removed.getTo())));
      builderContext.append("</a>");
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
    // Added links are rendered like removed ones, minus the "old" wrapper div.
    for (Link added : IssueLinkHistory.getAddedLinks(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">");
      builderContext.append(HtmlStringUtil.html(added.getCapitalizedRole()));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"");
      if (IssueStateService.isResolved(added.getTo())) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(added.getTo(), "Issue")).getId(added.getTo()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(added.getTo(), "Issue")).getTitle(added.getTo())));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Each read-accessible prototype of the current issue becomes a CustomFieldChange between
    // previous and next, wrapped in a MergedFieldChange together with the legacy map; only
    // wrappers with visible changes are rendered, each through a FieldChange child component.
    for (MergedFieldChange change : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getReadAccessiblePrototypes(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
      public MergedFieldChange select(Entity it) {
        return new MergedFieldChange(new CustomFieldChange(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), it), legacyFieldChanges);
      }
    }).where(new IWhereFilter<MergedFieldChange>() {
      public boolean accept(MergedFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (null != currentTemplateComponent) {
        // All field-change children use the same fixed name "FieldChange" for lookup and
        // registration, unlike attachment children whose names come from the entity.
        String childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null == childTemplateComponent) {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new FieldChange_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Sets only the reference name; unlike attachment children, no call parameter is set.
      childTemplateComponent.setRefName("FieldChange");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (null != currentTemplateComponent1) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // A newline follows each child's markup so every field row ends on its own line.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // After the custom fields, the values of the legacy map with visible changes are rendered
    // through the same FieldChange child component, in the map's value iteration order.
    for (LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
      public boolean accept(LegacyFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (null != currentTemplateComponent) {
        String childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null == childTemplateComponent) {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new FieldChange_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("FieldChange");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (null != currentTemplateComponent1) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child component tree without emitting markup. It has to create children under the
   * same names and in the same order as renderTemplate, so that the getOldChildTemplateComponent
   * lookups done there find the children prepared here.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Mirrors the attachment condition in renderTemplate, so children exist only when the
    // Attachment block would be rendered.
    if (!(QueryOperations.isEmpty(prevAttachments)) || !(QueryOperations.isEmpty(nextAttachments))) {
      for (Entity removed : prevAttachments) {
        // Only accessible attachments have a child component; inaccessible ones render fixed text
        // in renderTemplate, so nothing is built for them here.
        if (IssueAttachmentImpl.checkAccess(removed)) {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")));
          childTemplateParameters.put("a", removed);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (null != currentTemplateComponent) {
            // Same "rat" name derivation as in renderTemplate, so the child built here is the one
            // renderTemplate reuses.
            String childTemplateName = ParameterUtil.getParameterString("rat", removed);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (null != childTemplateComponent) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Unlike renderTemplate, registration happens inside the branch that has a current
            // component, so a child is added only when a parent exists.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // With no current component the child is created through its parameter-map constructor
            // and is not registered anywhere.
            childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses so that the attachment child can build its own subtree too.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      for (Entity added : nextAttachments) {
        if (IssueAttachmentImpl.checkAccess(added)) {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")));
          childTemplateParameters.put("a", added);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (null != currentTemplateComponent) {
            // The "aat" derivation matches the added-attachment naming in renderTemplate.
            String childTemplateName = ParameterUtil.getParameterString("aat", added);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (null != childTemplateComponent) {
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
    // Rebuilds the same filtered MergedFieldChange sequence as renderTemplate, from the same
    // current, previous and next parameters and the same legacy map, so both passes see the same
    // field rows.
    for (MergedFieldChange change : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getReadAccessiblePrototypes(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
      public MergedFieldChange select(Entity it) {
        return new MergedFieldChange(new CustomFieldChange(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("previous")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), it), legacyFieldChanges);
      }
    }).where(new IWhereFilter<MergedFieldChange>() {
      public boolean accept(MergedFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (null != currentTemplateComponent) {
        // Uses the fixed "FieldChange" name, matching the lookup in renderTemplate.
        String childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null != childTemplateComponent) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FieldChange_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Legacy changes with visible changes also get FieldChange children, after the custom-field
    // ones, as in renderTemplate.
    for (LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
      public boolean accept(LegacyFieldChange it) {
        return it.hasVisibleChanges();
      }
    })) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (null != currentTemplateComponent) {
        String childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null != childTemplateComponent) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FieldChange_HtmlTemplateComponent(childTemplateParameters);
      }
      // Builds the field-change child's own subtree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * If first is non-null the result is the negated equals; otherwise it is true only when second
   * is non-null. Examples: ("a", "a") gives false, ("a", "b") gives true, (null, "a") gives true,
   * (null, null) gives false.
   */
  private static boolean notEqualNullSafe(Object first, Object second) {
    return (null != first) ? !(first.equals(second)) : first != second;
  }

  /**
   * Same logic as notEqualNullSafe; used for the trimmed descriptions, so two null descriptions
   * count as equal.
   */
  private static boolean notEqualNullSafeText(Object first, Object second) {
    return (null != first) ? !(first.equals(second)) : first != second;
  }
}
