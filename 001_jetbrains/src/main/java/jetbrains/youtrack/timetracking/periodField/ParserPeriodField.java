/*
 * Adapts a period custom field to the issue query language. Values that arrive as PeriodFieldValue
 * are handled here by passing the field's prototype to the shared period field type bean, which
 * does filtering, single-issue matching, range queries and sorting. Every other kind of value
 * falls through to the parent categorized custom field. findKeyWord wraps raw periods so later
 * calls can recognize them by type.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Objects;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

public class ParserPeriodField extends CategorizedCustomField {

  public ParserPeriodField(Entity customField) {
    super(customField);
  }

  public Iterable<String> getTreeKeys() {
    return PeriodFieldType.PERIOD_TREE_KEYS;
  }

  protected CustomFieldType getCustomFieldType() {
    return (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
  }

  /**
   * The grouping is ignored; the value must be a Period or the cast fails.
   */
  public IFieldValue findKeyWord(Object value, DateGrouping grouping) {
    return new PeriodFieldValue(((Period) value));
  }

  public boolean acceptsFieldValue(Context.Activity predecessorType, Iterable<Entity> projects, IFieldValue fieldValue) {
    // Period values are accepted in addition to whatever the parent accepts.
    return fieldValue instanceof PeriodFieldValue || super.acceptsFieldValue(predecessorType, projects, fieldValue);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue fieldValue, Context context, Entity me) {
    if (fieldValue instanceof PeriodFieldValue) {
      Period value = ((PeriodFieldValue) fieldValue).getFieldValue();
      // Filtering starts from all issues and lets the field type narrow them by this prototype and
      // value.
      return ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).filterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), value);
    }
    return super.filter(fieldValue, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue fieldValue, Context context, Entity me) {
    if (fieldValue instanceof PeriodFieldValue) {
      Period value = ((PeriodFieldValue) fieldValue).getFieldValue();
      Period issueFieldValue = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValue(issue, getCustomFieldPrototype());
      // A null query value matches only issues with no value for this field.
      if (value == null) {
        if (issueFieldValue == null) {
          return true;
        } else {
          return false;
        }
      } else {
        // Non-null values compare by total minutes under the work-time settings, so a period of 1
        // hour and one of 60 minutes match; an issue without a value never matches.
        return (issueFieldValue == null ? false : Objects.equals(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(value, (Entity) ServiceLocator.getBean("workTimeSettings")), ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(issueFieldValue, (Entity) ServiceLocator.getBean("workTimeSettings"))));
      }
    }
    return super.matchesIssue(issue, fieldValue, context, me);
  }

  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    // Both bounds must be period values; a mixed pair goes to the parent.
    if ((leftBound instanceof PeriodFieldValue) && (rightBound instanceof PeriodFieldValue)) {
      Period left = ((PeriodFieldValue) leftBound).getFieldValue();
      Period right = ((PeriodFieldValue) rightBound).getFieldValue();
      return ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).filterIssuesRange(QueryOperations.queryGetAll("Issue"), left, right, getCustomFieldPrototype());
    }
    return super.getIssueRange(leftBound, rightBound, context, me);
  }

  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    if ((leftBound instanceof PeriodFieldValue) && (rightBound instanceof PeriodFieldValue)) {
      // Matches a single issue against the same pair of bounds that the range query above uses.
      Period left = ((PeriodFieldValue) leftBound).getFieldValue();
      Period right = ((PeriodFieldValue) rightBound).getFieldValue();
      return ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).matchesRange(issue, left, right, getCustomFieldPrototype());
    }
    return super.matchesIssueRange(issue, leftBound, rightBound, context, me);
  }


  public Iterable<Entity> sort(Iterable<Entity> iterable, Boolean ascending) {
    // Sorting goes straight to the field type for this prototype, with no fallback to the parent.
    return ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).sort(iterable, ascending, getCustomFieldPrototype());
  }
}
