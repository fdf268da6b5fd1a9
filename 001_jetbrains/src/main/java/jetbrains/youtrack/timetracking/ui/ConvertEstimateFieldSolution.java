/*
 * Offers to turn an existing project custom field into a period field and use it as the project's
 * estimate. Applying it runs one transaction that reads the field's prototype, has the converter
 * build a converted prototype, and links that prototype's project custom field into the settings'
 * estimate association. Two answers are equal only when they share the same converter instance and
 * the same field entity.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.IntegerToPeriodConverter;

public class ConvertEstimateFieldSolution extends EnableTimeTrackingSolution {
  private final Entity pcf;
  private final IntegerToPeriodConverter converter;

  public ConvertEstimateFieldSolution(Entity settings, String description, Entity pcf, IntegerToPeriodConverter converter) {
    super(settings, description);
    this.pcf = pcf;
    this.converter = converter;
  }

  @Override
  public void apply() {

    // Reading the prototype, converting it and linking the estimate all run inside one _Txn.run
    // block.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity prototype = AssociationSemantics.getToOne(pcf, "prototype");
        Entity settings = getTimeTrackingSettings();
        // For a prototype named Effort, the description is "Convert custom field Effort to
        // period".
        String descr = "Convert custom field " + PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null) + " to period";
        Entity converted = converter.convert(prototype, descr, settings);
        // The project field comes from the converted prototype, not from the original one, and is
        // cast to PeriodProjectCustomField.
        DirectedAssociationSemantics.setToOne(settings, "estimate", DnqUtils.<Entity>cast(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(converted, "CustomFieldPrototype")).getProjectCustomField(
          (Entity)AssociationSemantics.getToOne(settings, "project"), converted), "PeriodProjectCustomField"));
      }
    });
  }

  protected boolean blindlyEquals(ProblemSolution solution) {
    if (super.blindlyEquals(solution) && solution instanceof ConvertEstimateFieldSolution) {
      ConvertEstimateFieldSolution that = (ConvertEstimateFieldSolution)solution;
      // The converter is compared by reference, while the field entities are compared through
      // EntityOperations.equals.
      return that.converter == converter && EntityOperations.equals(that.pcf, pcf);
    } else {
      return false;
    }
  }

  public int hashCode() {
    return super.hashCode() + converter.hashCode() + pcf.hashCode();
  }

}
