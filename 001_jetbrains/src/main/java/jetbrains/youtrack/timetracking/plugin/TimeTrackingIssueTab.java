/*
 * Supplies the issue tab for time tracking, shown only when the issue's project has time tracking
 * enabled and the current user may read work items there. The tab label is an HTML fragment built
 * in one of two forms. If the project's time-tracking settings link a spent-time field, the label
 * may carry a tooltip with the issue's spent time, decided by hasSpentTime. Otherwise the label
 * shows how many of the issue's work items the user can read. Both forms wrap the inherited tab
 * name in a div with the "timeSpent" id, using TimeTrackingProjectService for visibility and work
 * items.
 */
package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TimeTrackingIssueTab extends IssueTab {
  /**
   * Both conditions must hold; isTimeTrackingEnabled is false when the project has no
   * time-tracking settings entity, so such projects never show the tab.
   */
  public boolean showTab(Entity issue) {
    Entity project = (Entity) AssociationSemantics.getToOne(issue, "project");
    return TimeTrackingProjectService.isTimeTrackingEnabled(project) && TimeTrackingProjectService.isTimeTrackingReadAccessible(project);
  }

  public String getName(final Entity issue) {
    final Entity project = (Entity) AssociationSemantics.getToOne(issue, "project");
    // The spent-time field is reached through project, then timeTrackingSettings, then timeSpent;
    // its presence chooses which label form is built.
    Entity timeSpent = (Entity) AssociationSemantics.getToOne((Entity) AssociationSemantics.getToOne(project, "timeTrackingSettings"), "timeSpent");
    if (!EntityOperations.equals(timeSpent, null)) {
      // Computed once outside the builder and kept in finals so the anonymous builder class can
      // capture it along with the field.
      final boolean hasSpentTime = this.hasSpentTime(issue);
      final Entity timeSpentField = timeSpent;
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext _context) {
          _context.appendIndent().append("<div");
          // The title attribute is written only when spent time is non-null and non-zero;
          // otherwise the div carries just its id.
          if (hasSpentTime) {
            _context.append(" title=\"");
            {
              if (hasSpentTime) {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.{time}_spent", _context, new Object[]{((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(timeSpentField, "ProjectCustomField")).getValueString(issue, timeSpentField)});
                _context.appendIndent().append("\r").appendNewLine();
              }
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.Spent_time_is_calculated_as_the_total_time_spent_working_on_all_the_issue_subtasks_on_tab", _context, new Object[0]);
            }
            _context.append("\"");
          }
          // The id and the tab name are passed through HtmlStringUtil.html before being written
          // into the markup.
          _context.append(" id=\"").append(HtmlStringUtil.html(_context.checkId("timeSpent", new Object[0])));
          _context.append("\">").appendNewLine().increaseIndent();
          // The anonymous builder class cannot use super to reach IssueTab.getName, so it goes
          // through getOriginalTabName.
          _context.appendIndent().append(HtmlStringUtil.html(TimeTrackingIssueTab.this.getOriginalTabName(issue))).appendNewLine().decreaseIndent();
          _context.appendIndent().append("</div>").appendNewLine();
        }
      }, false);
    } else {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext _context) {
          // Fallback label used when no spent-time field is linked.
          _context.appendIndent().append("<div id=\"").append(HtmlStringUtil.html(_context.checkId("timeSpent", new Object[0])));
          _context.append("\">").appendNewLine().increaseIndent();
          // The localized "{0}" message is filled with the number of work items that pass the
          // per-item read check, for example 3 when 3 of 5 items are readable.
          _context.appendIndent().append(HtmlStringUtil.html(TimeTrackingIssueTab.this.getOriginalTabName(issue)));
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.{0}", _context, new Object[]{QueryOperations.getSize(TimeTrackingProjectService.getAccessibleIssueWorkItemsNoSort(issue))});
          _context.append("").appendNewLine().decreaseIndent();
          _context.appendIndent().append("</div>").appendNewLine();
        }
      }, false);
    }
  }

  private String getOriginalTabName(Entity issue) {
    // Reaches the inherited label; calling getName here would recurse into this class's override.
    return super.getName(issue);
  }

  public boolean hasSpentTime(Entity issue) {
    // Same project, settings and timeSpent chain as in getName.
    Entity spentField = (Entity) AssociationSemantics.getToOne((Entity) AssociationSemantics.getToOne((Entity) AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "timeSpent");
    // The value is read through the field's prototype, and only a non-null value is read again and
    // cast to a Joda Period.
    if (!EntityOperations.equals(spentField, null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) AssociationSemantics.getToOne(spentField, "prototype"), "CustomFieldPrototype")).getValue(issue, ((Entity) AssociationSemantics.getToOne(spentField, "prototype"))) != null) {
      Period spentTime = (Period) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) AssociationSemantics.getToOne(spentField, "prototype"), "CustomFieldPrototype")).getValue(issue, ((Entity) AssociationSemantics.getToOne(spentField, "prototype")));
      // Returns false for a zero Period, so a spent-time value of zero adds no tooltip, the same
      // as a missing value.
      return !spentTime.equals(Period.ZERO);
    }
    return false;
  }
}
