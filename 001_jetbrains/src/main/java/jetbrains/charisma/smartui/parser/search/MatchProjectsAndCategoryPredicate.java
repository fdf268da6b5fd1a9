/*
 * Decides which prefix-tree values may be offered for a set of projects and fields. A custom field
 * node passes if it is readable in the projects. A field value passes if one of the given fields
 * accepts it, or if there are none, its own alone field does. Any other value passes.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class MatchProjectsAndCategoryPredicate implements IPredicate {

  private Context context;
  private Context.Activity activity;
  private Iterable<Entity> projects;
  private Iterable<BaseField> fields;

  public MatchProjectsAndCategoryPredicate(Context context, Context.Activity activity, Iterable<Entity> projects, Iterable<BaseField> fields) {
    this.context = context;
    this.activity = activity;
    this.projects = projects;
    this.fields = fields;
  }

  public boolean matches(Object value) {
    if (value instanceof CustomFieldNode) {
      return ((CustomFieldNode) value).isReadAccessibleInProjects(projects);
    } else if (value instanceof IFieldValue) {
      // While suggesting, a BaseFieldValue marked as not to be suggested is rejected before any
      // field is asked.
      if (isLocalizedFieldValueFoundInSuggestingByEnglishName(value)) return false;

      // with explicit fields, the value must be accepted by one of them; otherwise by its own alone field
      final IFieldValue filterValue = (IFieldValue) value;
      if (Sequence.fromIterable(fields).isNotEmpty()) {
        return Sequence.fromIterable(fields).any(new IWhereFilter<BaseField>() {
          public boolean accept(BaseField it) {
            return it.acceptsFieldValue(context, activity, projects, filterValue);
          }
        });
      } else {
        BaseField aloneField = filterValue.getAloneField();
        // A value with no alone field is rejected when no fields are given.
        return aloneField != null && aloneField.acceptsFieldValue(context, activity, projects, filterValue);
      }
    } else {
      return true;
    }
  }

  private boolean isLocalizedFieldValueFoundInSuggestingByEnglishName(Object value) {
    // Applies only to the query-suggesting activity; in any other activity nothing is rejected
    // here.
    if (activity == Context.Activity.SUGGESTING_QUERY && value instanceof BaseFieldValue) {
      return !((BaseFieldValue) value).shouldSuggest();
    }
    return false;
  }
}
