/*
 * Reads, sums, checks and renders estimations stored in an issue custom field, with one subclass
 * per field type. getAccessor inspects the prototype's type to pick the subclass. Integer and
 * float fields hold plain numbers, while period fields are read as minutes and reuse the integer
 * summing and zero logic. Missing values are turned into zero, so sums and emptiness checks work
 * without nulls.
 */
package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.charisma.customfields.simple.floatType.FloatFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.EstimationFieldValueRenderer;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TimeTrackingDataAccessor<T extends Number> {
  protected Entity prototype;

  public TimeTrackingDataAccessor(Entity prototype) {
    this.prototype = prototype;
  }

  public abstract T getEstimation(Entity issue);

  public abstract T sumEstimations(Number a, Number b);

  public abstract String getEstimationAndSpentTimePresentation(Number estimation, Number spendTime);

  public abstract boolean isEmptyEstimation(T t);

  public abstract Number getZero();

  /**
   * Dispatches on the field type: integer, float and period are supported and any other type
   * throws IllegalArgumentException. tracksSpendTime matters only for period fields.
   */
  public static TimeTrackingDataAccessor getAccessor(Entity prototype, boolean tracksSpendTime) {
    CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);

    if (type instanceof IntegerFieldType) {
      return new IntegerEstimationAccessor(prototype);
    } else if (type instanceof FloatFieldType) {
      return new FloatEstimationAccessor(prototype);
    } else if (type instanceof PeriodFieldType) {
      return new PeriodEstimationAccessor(prototype, (PeriodFieldType) type, tracksSpendTime);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Inherits summing, the empty check and zero from the integer accessor, so all of these work in
   * minutes.
   */
  private static class PeriodEstimationAccessor extends IntegerEstimationAccessor {

    private PeriodFieldType type;
    private boolean hasTimeSpentField;

    private PeriodEstimationAccessor(Entity prototype, PeriodFieldType type, boolean tracksSpendTime) {
      super(prototype);
      this.type = type;
      hasTimeSpentField = tracksSpendTime;
    }

    @Override
    public Integer getEstimation(Entity issue) {
      return type.getValueInMinutes(issue, prototype);
    }

    @Override
    public String getEstimationAndSpentTimePresentation(@NotNull Number estimation, @Nullable Number spendTime) {
      // When spent time is tracked, estimation and spent time are rendered together, with a null
      // spent time treated as 0; otherwise only the estimation period is rendered.
      EstimationFieldValueRenderer renderer = new EstimationFieldValueRenderer(null, "?");
      int estimationInMinutes = estimation.intValue();
      return hasTimeSpentField ? renderer.renderEstimationWithSpentTime(estimationInMinutes, spendTime == null ? 0 : spendTime.intValue()) : renderer.renderPeriod(estimationInMinutes);
    }
  }

  private static class IntegerEstimationAccessor extends TimeTrackingDataAccessor<Integer> {

    private IntegerEstimationAccessor(Entity prototype) {
      super(prototype);
    }

    @Override
    public Integer getEstimation(Entity issue) {
      Integer estimation = (Integer) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
      // A field with no stored value reads as 0, so sums and empty checks treat an unset
      // estimation like a zero one.
      if (estimation == null) estimation = 0;
      return estimation;
    }

    @Override
    public Integer sumEstimations(Number a, Number b) {
      // A null operand counts as 0, so sumEstimations(null, 5) gives 5. The addition is plain int
      // arithmetic.
      a = a == null ? 0 : a;
      b = b == null ? 0 : b;
      int estimation = a.intValue() + b.intValue();
      return estimation;
    }

    @Override
    public boolean isEmptyEstimation(Integer value) {
      // Only an exact zero counts as empty.
      return value == 0;
    }

    @Override
    public String getEstimationAndSpentTimePresentation(Number estimation, Number spendTime) {
      // Renders the estimation alone with the prototype's value renderer; spendTime is ignored for
      // plain integer fields.
      return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValueRenderer("0", prototype).getPresentation(estimation);
    }

    @Override
    public Number getZero() {
      return 0;
    }
  }

  private static class FloatEstimationAccessor extends TimeTrackingDataAccessor<Float> {

    private FloatEstimationAccessor(Entity prototype) {
      super(prototype);
    }

    @Override
    public Float getEstimation(Entity issue) {
      Float estimation = (Float) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
      // A missing float value reads as 0.0.
      if (estimation == null) estimation = new Float(0);
      return estimation;
    }

    @Override
    public Number getZero() {
      return 0f;
    }

    @Override
    public Float sumEstimations(Number a, Number b) {
      // Nulls count as 0, so 1.5 plus null gives 1.5; the sum is computed in float precision.
      a = a == null ? 0 : a;
      b = b == null ? 0 : b;
      float estimation = a.floatValue() + b.floatValue();
      return estimation;
    }

    @Override
    public boolean isEmptyEstimation(Float value) {
      // Uses a tolerance of 1e-8 instead of exact equality, so float sums that land next to zero
      // still count as empty.
      return Math.abs(value) < .00000001;
    }

    @Override
    public String getEstimationAndSpentTimePresentation(Number estimation, Number spendTime) {
      // Like the integer case, renders only the estimation and ignores spent time.
      return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValueRenderer("0", prototype).getPresentation(estimation);
    }
  }

}
