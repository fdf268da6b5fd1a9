/*
 * Stores a time-period custom field on issues as a whole number of minutes, converting to and from
 * Joda Period through the workTimeSettings bean, and builds filtering, range matching, sorting,
 * parsing and rendering on that integer property. Writes go from setValue, which turns the period
 * into minutes, to setValueInMinutes, which rejects negatives and then carries the change into the
 * parent issue before storing the issue's own value. The parent is updated through
 * setValueInMinutes as well, so one change can climb the chain of parent issues. Installation
 * registers a prefix tree of period keywords with a work-time-based comparator before the
 * superclass installs.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Comparator;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;
import jetbrains.youtrack.timetracking.plugin.LimitArgumentException;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.jetbrains.annotations.NotNull;
import org.joda.time.Period;

public class PeriodFieldType extends SimpleCustomFieldType<Entity, Period> {
  /**
   * Key of the period keyword prefix tree registered in install and listed in PERIOD_TREE_KEYS.
   */
  public static final String PERIODS = "PERIODS";

  @Override
  public Iterable<Entity> filterIssues(Iterable<Entity> issueIterable, Entity prototype, Period value) {
    // Matches issues whose stored minute count equals the value converted to minutes; a null value
    // is passed on as null to the equality query.
    return QueryOperations.query(issueIterable, "Issue", new PropertyEqual(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), value == null ? null : Integer.valueOf(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(value, (Entity) ServiceLocator.getBean("workTimeSettings")))));
  }

  @Override
  public Period getValue(Entity issue, Entity prototype) {
    // The stored value is raw minutes; an unset property stays null instead of becoming an empty
    // period.
    Integer repr = getValueInMinutes(issue, prototype);
    if (repr == null) {
      return null;
    }
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getPeriod(repr, (Entity) ServiceLocator.getBean("workTimeSettings"));
  }

  @Override
  public FieldValueRenderer getValueRenderer(String nullValueText) {
    return new PeriodFieldValueRenderer(nullValueText);
  }

  public String createStringFromValue(@NotNull Period value) {
    // Uses a renderer with empty null text, so the value must be non-null as annotated.
    return getValueRenderer("").getPresentation(value);
  }

  @Override
  public void setValue(Entity issue, Entity prototype, Period value) {
    Integer minutes = value == null ? null : Integer.valueOf(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(value, (Entity) ServiceLocator.getBean("workTimeSettings")));
    // This check runs before setValueInMinutes, so a negative result of the period-to-minutes
    // conversion gets the too-big message rather than the negative-period one.
    if ((minutes != null && minutes.intValue() < 0)) {
      throw new LocalizedLogicException(new LocalizationObject("PeriodFieldType.Value_is_too_big", new Object[]{}));
    }
    setValueInMinutes(issue, prototype, minutes);
  }

  public void setValueInMinutes(Entity issue, Entity prototype, Integer minutes) {
    if (minutes != null && minutes.intValue() < 0) {
      // The validation error names the issue entity only while the issue is not removed; for a
      // removed issue it carries the message alone.
      throw (EntityOperations.isRemoved(issue) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PeriodFieldType.Can_t_have_negative_period_field", new Object[]{}))) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PeriodFieldType.Can_t_have_negative_period_field", new Object[]{}), (TransientEntity) issue)));
    }
    // Must run before the property write below: getDiffForNewValue reads the issue's old value
    // from the store, and after the write the difference would be 0 and the parent would never
    // change.
    processParents(issue, prototype, minutes);
    PrimitiveAssociationSemantics.set(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), minutes);
  }

  public Integer getValueInMinutes(Entity issue, Entity prototype) {
    // Reads the Integer property named by the prototype id; null when the field is unset on this
    // issue.
    return (Integer) PrimitiveAssociationSemantics.get(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), null);
  }

  /**
   * Adds the change to the parent issue only when the issue's project has this field and time
   * tracking settings, the issue has a parent whose project has settings, the field is the child
   * project's estimate or time-spent field, and the parent settings link a field of the same role.
   * The parent's value is read and written under the same prototype id as the child.
   */
  private void processParents(Entity issue, Entity prototype, Integer minutes) {
    Entity childProject = AssociationSemantics.getToOne(issue, "project");
    Entity childProjectField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(childProject, prototype);
    if (EntityOperations.equals(childProjectField, null)) {
      return;
    }
    Entity childTts = AssociationSemantics.getToOne(childProject, "timeTrackingSettings");
    if (EntityOperations.equals(childTts, null)) {
      return;
    }
    Entity parent = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
    if (EntityOperations.equals(parent, null)) {
      return;
    }
    Entity parentProject = AssociationSemantics.getToOne(parent, "project");
    Entity parentTts = AssociationSemantics.getToOne(parentProject, "timeTrackingSettings");
    if (EntityOperations.equals(parentTts, null)) {
      return;
    }
    // The field's role comes from comparing the child project field with the settings' estimate
    // and timeSpent links.
    boolean isEstimateField = EntityOperations.equals(AssociationSemantics.getToOne(childTts, "estimate"), childProjectField);
    boolean isTimeSpentField = EntityOperations.equals(AssociationSemantics.getToOne(childTts, "timeSpent"), childProjectField);
    if (!isEstimateField && !isTimeSpentField) {
      return;
    }
    // Since && binds tighter than ||, this reads (estimate role and parent has no estimate) or
    // (time-spent role and parent has no time spent).
    if (isEstimateField && EntityOperations.equals(AssociationSemantics.getToOne(parentTts, "estimate"), null) || isTimeSpentField && EntityOperations.equals(AssociationSemantics.getToOne(parentTts, "timeSpent"), null)) {
      return;
    }
    Integer parentValue = getValueInMinutes(parent, prototype);
    // Example: child going from 90 to 120 with parent at 300 gives diff 30 and parent 330;
    // clearing a child of 90 gives diff -90 and parent 210.
    Integer diff = getDiffForNewValue(issue, prototype, minutes);
    if (diff == null || diff.intValue() == 0) {
      return;
    }
    // Time spent always rolls up; an estimate rolls up only when the parent's settings allow
    // editing the parent's estimate.
    if (isEstimateField && ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(parentTts, "TimeTrackingSettings")).shouldEditEstimateForIssue(parent, parentTts)
      || isTimeSpentField) {
      Integer newValue = parentValue;
      if (newValue != null) {
        newValue = newValue + diff;
      } else {
        // An unset parent takes the diff as its value, so clearing a child of 90 under an unset
        // parent gives -90 and fails below.
        newValue = diff;
      }
      if (newValue < 0) {
        // A negative sum is refused with a LimitArgumentException naming the parent issue id,
        // before anything on the parent is written.
        throw new LimitArgumentException(new LocalizationObject("PeriodFieldType.Aggregated_value_in_parent_issue_{0}_is_too_large", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).getId(parent)}), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PeriodFieldType.Aggregated_value_is_too_large", new Object[]{}));
      }
      // Going through setValueInMinutes reruns processParents for the parent, so the same diff is
      // added at each level up the chain.
      setValueInMinutes(parent, prototype, newValue);
    }
  }

  /**
   * Difference between the issue's current value and the new value. Old 90, new
   * 120 gives 30; old 90, new null gives -90; both null gives null.
   */
  private Integer getDiffForNewValue(Entity issue, Entity prototype, Integer minutes) {
    Integer oldValue = getValueInMinutes(issue, prototype);
    Integer diff = null;
    if (minutes != null) {
      if (oldValue != null) {
        diff = minutes.intValue() - oldValue.intValue();
      } else {
        diff = minutes;
      }
    } else if (oldValue != null) {
      diff = -(oldValue.intValue());
    }
    return diff;
  }

  @Override
  public PeriodFieldWrapper getFieldWrapper(IssueContainer i, Entity field) {
    return new PeriodFieldWrapper(i, field, this);
  }

  @Override
  public Period createValueFromString(String value) {
    // Plain integer text is taken as minutes, so "90" becomes the period for 90 minutes; other
    // text goes through the work-time period formatter, and text neither can parse yields null
    // rather than an exception.
    try {
      return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getPeriod(Integer.parseInt(value), (Entity) ServiceLocator.getBean("workTimeSettings"));
    } catch (NumberFormatException ex) {
      try {
        return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getPeriodFormatter((Entity) ServiceLocator.getBean("workTimeSettings")).parsePeriod(value);
      } catch (IllegalArgumentException iae) {
        return null;
      }
    }
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // The keyword installer turns each field entity into a ParserPeriodField for the command
    // parser.
    return new CustomFieldKeyWordInstaller<ParserPeriodField>(this) {
      @Override
      protected ParserPeriodField toField(Entity entity) {
        return new ParserPeriodField(entity);
      }
    };
  }

  @Override
  public void install() {
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(PERIODS, new PeriodPrefixIterable(), PrefixTrees.TreeKeyLocation.NONE, PrefixTrees.TreeKeyLocation.NONE, PeriodFieldType.createComparator());
    super.install();
  }

  @Override
  public Class getValueClass() {
    return Period.class;
  }

  public Iterable<Entity> filterIssuesRange(Iterable<Entity> issues, Period left, Period right, Entity prototype) {
    Tuples._2<Integer, Integer> range = getPeriodRange(left, right);
    return QueryOperations.query(issues, "Issue", new PropertyRange(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), range._0(), range._1()));
  }

  /**
   * Both bounds are inclusive; an issue with no value never matches, even when both bounds are
   * null.
   */
  public Boolean matchesRange(Entity issue, Period left, Period right, Entity prototype) {
    Tuples._2<Integer, Integer> range = getPeriodRange(left, right);
    Integer minutes = getValueInMinutes(issue, prototype);
    if (minutes == null) {
      return false;
    }
    boolean matchesLeft = range._0() <= minutes;
    boolean matchesRight = range._1() >= minutes;
    return matchesLeft && matchesRight;
  }

  private Tuples._2<Integer, Integer> getPeriodRange(Period left, Period right) {
    // A null left bound becomes Integer.MIN_VALUE and a null right bound Integer.MAX_VALUE, so
    // missing bounds are open; reversed bounds are swapped, so 120..60 and 60..120 both give [60,
    // 120].
    int leftValue = left == null ? Integer.MIN_VALUE : ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(left, (Entity) ServiceLocator.getBean("workTimeSettings"));
    int rightValue = right == null ? Integer.MAX_VALUE : ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(right, (Entity) ServiceLocator.getBean("workTimeSettings"));
    if (leftValue > rightValue) {
      int tmp = leftValue;
      leftValue = rightValue;
      rightValue = tmp;
    }
    return MultiTuple.from(leftValue, rightValue);
  }

  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean asc, Entity prototype) {
    // A null direction means ascending.
    asc = (asc == null) || asc;
    return QueryOperations.query(issues, "Issue", new SortByProperty(null, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), asc));
  }

  @Override
  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return PeriodProjectCustomFieldImpl.constructor(project, prototype);
  }

  @Override
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    // Accepts any Period, and accepts null only when the issue's project field for this prototype
    // has canBeEmpty set.
    return super.canSetValue(issue, prototype, value) && (value instanceof Period || value == null && (Boolean) PrimitiveAssociationSemantics.get(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype), "canBeEmpty", Boolean.class, null));
  }

  /**
   * Tree keys for this type: the empty-field key plus PERIODS.
   */
  public static final Iterable<String> PERIOD_TREE_KEYS = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", PeriodFieldType.PERIODS});

  public static Comparator createComparator() {
    // The same reference compares equal; two PeriodFieldValue objects are ordered by the work-time
    // settings comparison of their periods; every other pair reports 0.
    return new Comparator() {
      @Override
      public int compare(Object left, Object right) {
        if (left == right) {
          return 0;
        }
        if (left instanceof PeriodFieldValue && right instanceof PeriodFieldValue) {
          return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).compare(((PeriodFieldValue) left).getFieldValue(), ((PeriodFieldValue) right).getFieldValue(), (Entity) ServiceLocator.getBean("workTimeSettings"));
        }
        return 0;
      }
    };
  }
}
