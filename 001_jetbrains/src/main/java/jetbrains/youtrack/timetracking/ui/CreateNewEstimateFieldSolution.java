/*
 * Offers to create a new period field with the given name and attach it as the project's estimate.
 * Applying it asks the periodFieldType bean for a prototype under that name, then for that
 * prototype's project custom field in the settings' project. The result is stored in the estimate
 * link.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

public class CreateNewEstimateFieldSolution extends EnableTimeTrackingSolution {
  private final String fieldName;

  public CreateNewEstimateFieldSolution(Entity settings, String fieldName) {
    super(settings, "Yes, create and attach \"" + fieldName + "\" to my project.");
    this.fieldName = fieldName;
  }

  @Override
  public void apply() {
    final Entity settings = getTimeTrackingSettings();
    DirectedAssociationSemantics.setToOne(settings, "estimate", ((PeriodFieldType)ServiceLocator.getBean("periodFieldType")).getProjectCustomField(
      (Entity)AssociationSemantics.getToOne(settings, "project"), ((PeriodFieldType)ServiceLocator.getBean("periodFieldType")).getPrototype(fieldName)));
  }

  public int hashCode() {
    return super.hashCode() + fieldName.hashCode();
  }

  /**
   * Field names are compared with nullSafeEquals, so two null names match and a null name never
   * equals a non-null one.
   */
  protected boolean blindlyEquals(ProblemSolution solution) {
    return super.blindlyEquals(solution) && solution instanceof CreateNewEstimateFieldSolution && nullSafeEquals(((CreateNewEstimateFieldSolution)solution).fieldName, fieldName);
  }

  private static boolean nullSafeEquals(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
