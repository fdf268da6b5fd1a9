/*
 * Binds a period custom field to one issue: text input is parsed by the period renderer, reads and
 * writes go to the base field value, and the project's estimate field is rendered with an
 * EstimationFieldValueRenderer.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.exodus.entitystore.Entity;

import org.joda.time.Period;

public class PeriodFieldWrapper extends SimpleCustomFieldWrapper<Period> {
  public PeriodFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  public void setValueString(String valueString) {
    // Null, empty or null-text input parses to null and so clears the field.
    setValue(((PeriodFieldValueRenderer) valueRenderer).getValue(valueString));
  }

  @Override
  public FieldValueRenderer<Period> getValueRenderer() {
    // The estimate renderer gets the issue and the field's nullValueText; every other field keeps
    // the base renderer.
    if (isEstimationField()) {
      return new EstimationFieldValueRenderer(getIssue(), (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null));
    }
    return super.getValueRenderer();
  }

  private boolean isEstimationField() {
    // Follows field to project to its time tracking settings to the estimate link, and compares
    // the result with this field.
    return EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(field, "project"), "timeTrackingSettings"), "estimate"), field);
  }

  @Override
  public Period getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(Period value) {
    setFieldValue(value);
  }

}
