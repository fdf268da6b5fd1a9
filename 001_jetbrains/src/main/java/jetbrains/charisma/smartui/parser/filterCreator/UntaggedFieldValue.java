/*
 * Filter value that selects issues carrying none of the tags the current user may see, tied to the
 * TAG field. filter answers as a query: take all visible tags, gather their issues, then subtract
 * those from all issues. matchesIssue applies the same permission step to one issue's tags, so
 * both paths agree. Both return null when the group is not TAG. A categorized synonym given at
 * construction replaces the inherited one.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

public class UntaggedFieldValue extends BaseEmptyFieldValue<Entity> implements PredefinedFieldValue {

  public static final String UNTAGGED = "untagged";
  public static final String NO_TAG = "no tag";
  /**
   * Optional other value returned by getCategorizedSynonym; when null the superclass answer is
   * used.
   */
  private UntaggedFieldValue categorizedSynonym;

  public UntaggedFieldValue(String keyword, UntaggedFieldValue categorizedSynonym) {
    super(keyword, "empty list of tags");
    this.categorizedSynonym = categorizedSynonym;
  }

  public BaseField getAloneField() {
    return PredefinedField.TAG;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField predefinedField) {
    return (nullSafeEqualsField(predefinedField, PredefinedField.TAG));
  }

  @Override
  public Iterable<Entity> filter(PredefinedField onGroup, Context ctx, Entity currentUser) {
    if (nullSafeEqualsFilterGroup(onGroup, PredefinedField.TAG)) {
      // Permissions are applied for the resident user from CurrentUserResidence, not for the
      // currentUser parameter.
      final Iterable<Entity> visibleTags = IssueTagImpl.applyPermissions(CurrentUserResidence.getResident(), QueryOperations.queryGetAll("IssueTag"));
      // Gives each issue that has at least one visible tag, once.
      final Iterable<Entity> taggedIssues = QueryOperations.selectManyDistinct(visibleTags,"issues");

      // Example: issues A, B, C where only B has a visible tag yields A and C; an issue whose only
      // tags are hidden is kept.
      return QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), taggedIssues);
    }
    // Null means this value sets no condition for any group other than TAG.
    return null;
  }

  @Override
  public Boolean matchesIssue(Entity issue, PredefinedField onGroup, Context ctx, Entity currentUser) {
    if (nullSafeEqualsMatchGroup(onGroup, PredefinedField.TAG)) {
      // Tags the user cannot see are dropped before the emptiness test, so an issue with only
      // hidden tags counts as untagged, as in filter.
      return QueryOperations.isEmpty(
        IssueTagImpl.applyPermissions(
          CurrentUserResidence.getResident(),
          AssociationSemantics.getToMany(issue,"tags")
        )
      );
    }
    return null;
  }

  @Override
  public BaseFieldValue getCategorizedSynonym() {
    return null != categorizedSynonym ? categorizedSynonym : super.getCategorizedSynonym();
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle) {
    // The lookup uses the NO_TAG word under the "TAG" field.
    return findKeyWord(keyWordBundle, UntaggedFieldValue.class, NO_TAG, "TAG", null);
  }

  /**
   * True when both arguments are null or when o1.equals(o2); the two helpers below behave the
   * same.
   */
  private static boolean nullSafeEqualsField(final Object o1, final Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsFilterGroup(final Object o1, final Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsMatchGroup(final Object o1, final Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
