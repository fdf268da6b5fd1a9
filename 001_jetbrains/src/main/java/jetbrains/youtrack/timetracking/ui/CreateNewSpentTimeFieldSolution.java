/*
 * Offers to create a new period field with the given name and attach it as the project's spent
 * time field. Applying it gets a prototype by that name and its project custom field from the
 * periodFieldType bean and links that field as timeSpent. It then commits the change in the
 * current session and recounts spent time over all issues.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;

public class CreateNewSpentTimeFieldSolution extends EnableTimeTrackingSolution {

  private final String fieldName;

  public CreateNewSpentTimeFieldSolution(Entity settings, String fieldName) {
    super(settings, "Yes, create and attach \"" + fieldName + "\" to my project.");
    this.fieldName = fieldName;
  }

  @Override
  public void apply() {
    final Entity settings = getTimeTrackingSettings();
    DirectedAssociationSemantics.setToOne(settings, "timeSpent", ((PeriodFieldType)ServiceLocator.getBean("periodFieldType")).getProjectCustomField(
      (Entity)AssociationSemantics.getToOne(settings, "project"), ((PeriodFieldType)ServiceLocator.getBean("periodFieldType")).getPrototype(fieldName)));
    // Committing here means the recount starts only after the new timeSpent link has been written
    // to the session.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((TimeTrackingSettingsImpl)DnqUtils.<TimeTrackingSettingsImpl>getPersistentClassInstance(settings, "TimeTrackingSettings")).recountSpentTimeForAllIssues(settings);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + fieldName.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    return super.blindlyEquals(solution) && solution instanceof CreateNewSpentTimeFieldSolution && nullSafeEquals(((CreateNewSpentTimeFieldSolution)solution).fieldName, fieldName);
  }

  /**
   * Returns true when both arguments are null or when o1.equals(o2) holds; for example, ("Spent",
   * null) gives false.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
