/*
 * Renders an issue's estimation period, and where possible shows it next to the time already spent
 * as a small HTML progress icon. renderValue decides whether the spent-time view applies, based on
 * the detail level, whether an issue was given, and whether the project's time-tracking settings
 * name a readable spent-time field. Otherwise it defers to the parent's plain period rendering.
 * renderEstimationWithSpentTime turns minute counts into either a progress icon or an overdue
 * icon, each followed by the formatted estimate.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EstimationFieldValueRenderer extends PeriodFieldValueRenderer {
  /**
   * Issue whose spent time is compared with the estimate; null when built with the text-only
   * constructor, which makes every render use the parent's plain output.
   */
  private final Entity issue;

  public EstimationFieldValueRenderer(Entity issue, String nullValueText) {
    super(nullValueText);
    this.issue = issue;
  }

  public EstimationFieldValueRenderer(String nullValueText) {
    super(nullValueText);
    this.issue = null;
  }

  @Override
  protected String renderValue(Period value, DetalizationLevel detalizationLevel) {
    // A missing estimate shows the configured null text before any settings are looked up.
    if (value == null) {
      return nullValueText;
    }
    final Entity settings = DnqUtils.as((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings");
    // Only FULL and BASIC detail levels get the icon; any other level uses the plain period text.
    if ((detalizationLevel == DetalizationLevel.FULL || detalizationLevel == DetalizationLevel.BASIC) && !EntityOperations.equals(issue, null)) {
      Entity timeSpent = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "timeSpent");
      // The spent-time field must exist and, when a user is signed in, be readable by them; with
      // no current user the read check is skipped.
      if (!EntityOperations.equals(timeSpent, null) && (EntityOperations.equals(CurrentUserResidence.getResident(), null) || ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(timeSpent, "ProjectCustomField")).isReadAccessible(timeSpent))) {
        Entity tsp = AssociationSemantics.getToOne(timeSpent, "prototype");
        // The estimate period is normalized to minutes through the work-time settings, and spent
        // time is read in minutes from the field's prototype for this issue.
        return renderEstimationWithSpentTime(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "WorkTimeSettings")).getMinutes(value, settings), ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(issue, tsp));
      }
    }
    return super.renderValue(value, detalizationLevel);
  }


  /**
   * Both arguments are minute counts; a null spent value counts as zero, so an issue with no
   * logged time shows an empty progress bar.
   */
  public String renderEstimationWithSpentTime(Integer estimated, Integer spent) {
    if (estimated == null) {
      return nullValueText;
    }
    Integer spentMinutes = (spent == null ? 0 : spent);
    final Entity settings = DnqUtils.as((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings");

    // Spent time equal to the estimate stays on this branch and shows a full bar.
    if (estimated >= spentMinutes) {
      int timeLeft = estimated - spentMinutes;
      // progress icon sprite: 16 steps of 16px each
      final int offset = (estimated == 0 ? -256 : -((Math.round(((float) spentMinutes / (float) estimated) * 16) * 16)));
      final String timeStr = ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "WorkTimeSettings")).format(estimated, settings);
      // The tooltip shows the remaining time out of the estimate, both formatted by the work-time
      // settings.
      final String title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimationFieldValueRenderer.{time}_left_out_of_{1}", new Object[]{((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "WorkTimeSettings")).format(timeLeft, settings), timeStr});
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.append("<span title=\"");
          // The title and the visible text are HTML-escaped before they go into the markup.
          builderContext.append(HtmlStringUtil.html(title));
          builderContext.append("\" class=\"ttrack-progress-ico\" style=\"background-position: 0 ");
          // One pixel is added to the offset, so the -64 frame is drawn at -63px.
          builderContext.append((offset + 1) + "px");
          builderContext.append("\"></span>");
          builderContext.append(HtmlStringUtil.html(timeStr));
          builderContext.appendNewLine();

        }
      }, false);
    } else {
      final String timeStr = ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "WorkTimeSettings")).format(estimated, settings);
      // Overdue case: the tooltip gives how far spent time exceeds the estimate, so 150 spent
      // against 120 estimated gives 30 overdue.
      final String title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimationFieldValueRenderer.{time}_overdue_out_of_{1}", new Object[]{((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "WorkTimeSettings")).format(spentMinutes - estimated, settings), timeStr});
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.append("<span title=\"");
          builderContext.append(HtmlStringUtil.html(title));
          // The overdue icon uses its own extra class and sets no background position, so no
          // progress frame is chosen.
          builderContext.append("\" class=\"ttrack-progress-ico ttrack-progress-ico-overdue\"></span>");
          builderContext.append(HtmlStringUtil.html(timeStr));
          builderContext.appendNewLine();

        }
      }, false);
    }
  }
}
