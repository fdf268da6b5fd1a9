/*
 * Offers a problem solution that links the settings' "timeSpent" association to a given existing
 * custom field and then recomputes spent time for all issues from it. Equality and hash extend the
 * base class identity with that field.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;

public class UseExistingSpentTimeFieldSolution extends EnableTimeTrackingSolution {

  private final Entity pcf;

  public UseExistingSpentTimeFieldSolution(Entity settings, Entity pcf) {
    super(settings, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UseExistingSpentTimeFieldSolution.Use_existing_custom_field"));
    this.pcf = pcf;
  }

  public void apply() {
    final Entity timeTrackingSettings = getTimeTrackingSettings();
    DirectedAssociationSemantics.setToOne(timeTrackingSettings, "timeSpent", pcf);
    // Flushes the session so the new "timeSpent" link is written before the recount, which runs
    // over all issues, reads the settings.
    DnqUtils.getCurrentTransientSession().flush();
    ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(timeTrackingSettings, "TimeTrackingSettings")).recountSpentTimeForAllIssues(timeTrackingSettings);
  }

  @Override
  public int hashCode() {
    // Product of the base hash and the field hash; solutions equal under blindlyEquals have equal
    // fields, so their products match.
    return super.hashCode() * pcf.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    return super.blindlyEquals(solution) && solution instanceof UseExistingSpentTimeFieldSolution
        && EntityOperations.equals(pcf, ((UseExistingSpentTimeFieldSolution) solution).pcf);
  }
}
