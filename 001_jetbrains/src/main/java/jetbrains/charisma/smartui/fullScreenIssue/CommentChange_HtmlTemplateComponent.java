/*
 * Renders an HTML fragment listing how an issue differs between two snapshots, the "previous" and
 * "next" entities passed as template parameters, while a third "current" entity supplies link
 * history and the list of custom fields. The before-render handler caches the legacy field changes
 * and both summaries into fields, and `renderTemplate` reads those fields. It emits one
 * "change-item" block for each of project, visibility group, resolved date, summary, description
 * and every removed or added link. It then hands each custom-field or legacy change that has
 * visible changes to a "FieldChange" child component. `doBuildComponentTree` repeats the same two
 * change loops to attach those children without writing markup, so both depend on the handler
 * having filled `legacyFieldChanges` first.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueStateService;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkHistory;
import jetbrains.youtrack.links.persistent.Link;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CommentChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Legacy field changes between the previous and next snapshots, keyed by string; set by the
   * before-render handler and handed to every MergedFieldChange built in both change loops, as
   * well as iterated directly for the legacy child components.
   */
  private Map<String, LegacyFieldChange> legacyFieldChanges;
  /**
   * Summary of the "next" snapshot cached before rendering; null when the property yields no
   * value, since null is the default passed to the read.
   */
  private String nextSummary;
  /**
   * Summary of the "previous" snapshot, cached the same way; it and `nextSummary` feed both the
   * change test and the length check that picks between a diff and a truncated title.
   */
  private String prevSummary;

  /**
   * Child-of-parent form: no action controller is passed, so the component depends on its parent
   * template component.
   */
  public CommentChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller-driven form with no parent template component.
   */
  public CommentChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone form that always uses the template name "CommentChange".
   */
  public CommentChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentChange", templateParameters);
  }

  public CommentChange_HtmlTemplateComponent() {
    super(null, null, "CommentChange");
  }

  /**
   * Installs the handler that snapshots derived values before each render; the render and
   * tree-building methods read the fields it sets rather than recomputing them.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Computed once per render and reused by the custom-field loop, the legacy loop and
        // `doBuildComponentTree`, so all three see the same map.
        legacyFieldChanges = IssueChangeUtil.getLegacyFieldChanges(((Entity)getTemplateParameters().get("previous")), ((Entity)getTemplateParameters().get("next")));
        nextSummary = PrimitiveAssociationSemantics.get(((Entity)getTemplateParameters().get("next")), "summary", String.class, null);
        prevSummary = PrimitiveAssociationSemantics.get(((Entity)getTemplateParameters().get("previous")), "summary", String.class, null);
      }
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // A project block appears only when the previous and next snapshots point to different
    // projects; both sides show the project name followed by the issue id taken from that same
    // snapshot.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "project"), AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "project")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Project</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"old\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // "<noname>" is the value used when no project name is obtained; it passes through `html`
      // like any other text, so it is escaped before output.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "project"), "name", String.class, "<noname>")));
      builderContext.append(", ");
      // The id is computed from the previous snapshot, so after a move the old side shows the id
      // the issue had under its old project.
      builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "Issue")).getId(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"single-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "project"), "name", String.class, "<noname>")));
      builderContext.append(", ");
      // The new side's id comes from the next snapshot and sits beside the new project name.
      builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "Issue")).getId(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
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
    // A visibility block appears only when the permitted group differs between the two snapshots.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "permittedGroup"), AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "permittedGroup")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Visible to Group</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"old\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // "All Users" is the value used when no group name is obtained, so an unrestricted side
      // still prints a readable label.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"single-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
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
    // Compares the two resolved timestamps with not-equal at millisecond granularity; a block
    // appears only when they differ.
    if (DateTimeOperations.compare(((Long)PrimitiveAssociationSemantics.get(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "resolved", null)), CompareType.NE, ((Long)PrimitiveAssociationSemantics.get(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "resolved", null)), DateTimeFieldType.millisOfSecond())) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Resolved Date</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The old value span is written only when the previous snapshot had a resolved time, so an
      // issue that becomes resolved shows just the new date.
      if (DateTimeOperations.isNotNull(((Long)PrimitiveAssociationSemantics.get(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "resolved", null)))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"old\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Converts the stored timestamp into the current user's time zone and prints it with the
        // "optimalPrecise" formatter before escaping it.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long)PrimitiveAssociationSemantics.get(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "resolved", null)), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<span");
      // The class attribute is always written, but it holds "single-value" only when an old span
      // preceded it; otherwise it is left empty.
      builderContext.append(" class=\"");
      if (DateTimeOperations.isNotNull(((Long)PrimitiveAssociationSemantics.get(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "resolved", null)))) {
        builderContext.append("single-value");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // When the next snapshot has no resolved time, the text "None" is shown instead, which is
      // the case for an issue that was reopened.
      if (DateTimeOperations.isNotNull(((Long)PrimitiveAssociationSemantics.get(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "resolved", null)))) {
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long)PrimitiveAssociationSemantics.get(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "resolved", null)), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Uses the summaries cached by the before-render handler; the null-aware comparison means a
    // change from null to an empty string still counts.
    if (isSummaryChanged(this.prevSummary, this.nextSummary)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Summary</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Null summaries count as length 0. For example, 60 + 55 = 115 exceeds 110, so only the next
      // issue's title, cut to 110 by `getTitle`, is printed. With 40 + 30 = 70 an inline diff is
      // produced instead.
      if ((nextSummary == null ? 0 : nextSummary.length()) + (prevSummary == null ? 0 : prevSummary.length()) > 110) {
        // This branch writes the title straight into the change block with no indent or wrapper
        // div.
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "Issue")).getTitle(110, ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")))));
      } else {
        builderContext.appendIndent();
        builderContext.append("<div>");
        // Produces a word-level diff of old against new summary, with null replaced by "", using
        // the CSS classes for inserted, deleted and equal parts. The three trailing arguments are
        // empty strings built from closures that append nothing.
        builderContext.append(DiffUtil.toHtmlDiff((prevSummary == null ? "" : prevSummary), (nextSummary == null ? "" : nextSummary), "diff-ins", "diff-del", "diff-eq", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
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
    // Descriptions are read as blob strings and compared with the same null-aware rule; only the
    // word "changed" is shown, never the text itself.
    if (isDescriptionChanged(PrimitiveAssociationSemantics.getBlobAsString(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), "description"), PrimitiveAssociationSemantics.getBlobAsString(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), "description"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">Description</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">changed</div>");
      builderContext.appendNewLine();
      // One decrease balances the single increase after the item opened, because the change block
      // was written on one line without nesting.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The removed links are derived from the current issue together with the two snapshots; each
    // one becomes its own item titled by the link's capitalized role.
    for (Link removed : IssueLinkHistory.getRemovedLinks(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("current")), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-title\">");
      builderContext.append(HtmlStringUtil.html(removed.getCapitalizedRole()));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"change-block\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Removed links are wrapped in an extra "old" div, which the added-link blocks below lack;
      // this is the visual difference between the two.
      builderContext.append("<div class=\"old\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"");
      // A target issue that is resolved gets the "resolved" class on its anchor; otherwise the
      // class attribute is empty.
      if (IssueStateService.isResolved(removed.getTo())) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Builds the URL of the "Issue" template with the target's id as the "issueId" query
      // parameter, converted through the "typeConvertManager" bean, and escapes it for use inside
      // the attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(removed.getTo(), "Issue")).getId(removed.getTo()), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">");
      // The anchor text is the target issue's title limited to 100 characters.
      builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(removed.getTo(), "Issue")).getTitle(100, removed.getTo())));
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Added links are computed from the same three entities and rendered like removed links, but
    // directly inside the change block.
    for (Link added : IssueLinkHistory.getAddedLinks(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("current")), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"change-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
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
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(added.getTo(), "Issue")).getId(added.getTo()), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(added.getTo(), "Issue")).getTitle(100, added.getTo())));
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
    // For each custom field the current issue can access, a MergedFieldChange is built from a
    // CustomFieldChange over previous and next for that field's prototype plus the cached legacy
    // map. Only those reporting visible changes get a child component.
    for (MergedFieldChange change : Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("current")), "Issue")).getAccessibleCustomFields(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
        public MergedFieldChange select(Entity customField) {
          return new MergedFieldChange(new CustomFieldChange(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), AssociationSemantics.getToOne(customField, "prototype")), legacyFieldChanges);
        }
      }).where(new IWhereFilter<MergedFieldChange>() {
          public boolean accept(MergedFieldChange it) {
            return it.hasVisibleChanges();
          }
        })) {

      builderContext.appendIndent();
      // Each child receives exactly one parameter, "change", holding the change object it renders.
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = (TemplateComponent)builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "FieldChange";
        // When an earlier child named "FieldChange" is available it is reused with fresh
        // parameters; otherwise a new child is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created stand-alone and receives its parameters
        // through the setter instead of the constructor.
        childTemplateComponent = new FieldChange_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Every child from both loops carries the same reference name "FieldChange".
      childTemplateComponent.setRefName("FieldChange");
      TemplateComponent currentTemplateComponent1 = (TemplateComponent)builderContext.getCurrentTemplateComponent();
      // Registration happens only when a current component exists, which mirrors the branch above
      // that decided whether the child has a parent.
      if (currentTemplateComponent1 != null)
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      // Renders the child into the same builder context, so its markup lands inline after the
      // blocks written above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }

    // Legacy changes come from the cached map's values and are rendered after all custom-field
    // changes, filtered by the same visible-change test.
    for (LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
          public boolean accept(LegacyFieldChange it) {
            return it.hasVisibleChanges();
          }
        })) {

      builderContext.appendIndent();
      // Same child construction as the custom-field loop, with its own parameter map so each child
      // holds only its own change.
      final Map<String, Object> childTemplateParameters_ = new StringHashMap();
      childTemplateParameters_.put("change", change);
      TemplateComponent currentTemplateComponent2 = (TemplateComponent)builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_;
      if (currentTemplateComponent2 != null) {
        String childTemplateName_ = "FieldChange";
        // Looks up a reusable "FieldChange" child exactly as the first loop does.
        childTemplateComponent_ = builderContext.getOldChildTemplateComponent(childTemplateName_);
        if (childTemplateComponent_ == null) {
          childTemplateComponent_ = new FieldChange_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName_, childTemplateParameters_);
        } else {
          childTemplateComponent_.setTemplateParameters(childTemplateParameters_);
        }
      } else {
        childTemplateComponent_ = new FieldChange_HtmlTemplateComponent();
        childTemplateComponent_.setTemplateParameters(childTemplateParameters_);
      }
      childTemplateComponent_.setRefName("FieldChange");
      TemplateComponent currentTemplateComponent3 = (TemplateComponent)builderContext.getCurrentTemplateComponent();
      // The legacy child is registered with the current component only when one exists, as in the
      // custom-field loop.
      if (currentTemplateComponent3 != null)
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent_.getTemplateName(), childTemplateComponent_);
      // Renders the legacy child inline, continuing after the last custom-field child.
      TemplateComponent.buildTemplateComponent(childTemplateComponent_, builderContext);
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child component tree without writing markup by running the same custom-field and
   * legacy loops and filters as `renderTemplate`. Each FieldChange that would be rendered
   * therefore has a matching child here.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Same selection as the render path: the current issue's accessible custom fields mapped to
    // MergedFieldChange and kept only when they have visible changes.
    for (MergedFieldChange change : Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("current")), "Issue")).getAccessibleCustomFields(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("current")))).select(new ISelector<Entity, MergedFieldChange>() {
        public MergedFieldChange select(Entity customField) {
          return new MergedFieldChange(new CustomFieldChange(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("previous")), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("next")), AssociationSemantics.getToOne(customField, "prototype")), legacyFieldChanges);
        }
      }).where(new IWhereFilter<MergedFieldChange>() {
          public boolean accept(MergedFieldChange it) {
            return it.hasVisibleChanges();
          }
        })) {

      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", change);
      TemplateComponent currentTemplateComponent = (TemplateComponent)builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      String childTemplateName;
      if (currentTemplateComponent != null) {
        childTemplateName = "FieldChange";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses an existing "FieldChange" child by updating its parameters, or creates one under
        // the current component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FieldChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike the render path, the child is registered inside this branch, right after it is
        // found or created.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child gets its parameters through the constructor and is
        // not attached to any parent.
        childTemplateComponent = new FieldChange_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the child's own subcomponents are built as part of this tree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    // The legacy map's values pass through the same visible-change filter here as during
    // rendering.
    for (LegacyFieldChange change : Sequence.fromIterable(MapSequence.fromMap(legacyFieldChanges).values()).where(new IWhereFilter<LegacyFieldChange>() {
          public boolean accept(LegacyFieldChange it) {
            return it.hasVisibleChanges();
          }
        })) {

      final Map<String, Object> childTemplateParameters_ = new StringHashMap();
      childTemplateParameters_.put("change", change);
      TemplateComponent currentTemplateComponent2 = (TemplateComponent)builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_;
      String childTemplateName_;
      if (currentTemplateComponent2 != null) {
        childTemplateName_ = "FieldChange";
        childTemplateComponent_ = builderContext.getOldChildTemplateComponent(childTemplateName_);
        if (childTemplateComponent_ != null) {
          childTemplateComponent_.setTemplateParameters(childTemplateParameters_);
        } else {
          childTemplateComponent_ = new FieldChange_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName_, childTemplateParameters_);
        }
        // Attaches the legacy child to the current component under its template name.
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent_.getTemplateName(), childTemplateComponent_);
      } else {
        childTemplateComponent_ = new FieldChange_HtmlTemplateComponent(childTemplateParameters_);
      }
      // Recurses into the legacy child's subtree, matching the custom-field loop.
      TemplateComponent.buildComponentTree(childTemplateComponent_, builderContext);
    }
  }

  /**
   * Null-aware inequality. If both values are null the result is false; if exactly one is null it
   * is true; otherwise `equals` decides. For example, null versus "" gives true, while "a" versus
   * "a" gives false.
   */
  private static boolean isSummaryChanged(Object oldValue, Object newValue) {
    return oldValue != null ? !oldValue.equals(newValue) : oldValue != newValue;
  }

  /**
   * Applies the same null-aware rule to the two description strings, so a description that is
   * added or removed counts as a change.
   */
  private static boolean isDescriptionChanged(Object oldValue, Object newValue) {
    return oldValue != null ? !oldValue.equals(newValue) : oldValue != newValue;
  }

}
