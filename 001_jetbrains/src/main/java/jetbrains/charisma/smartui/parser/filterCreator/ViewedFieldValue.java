/*
 * Filter value that matches issues the current user has viewed, or, when negative, the ones not
 * viewed, tied to the CUSTOM field. filter returns a query over all matching issues, while
 * matchesIssue tests a single issue. Both return null for any other group. matchesContext hides
 * the value in restricted mode.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.Locale;

import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

public class ViewedFieldValue extends BaseFieldValue<Entity> implements PredefinedFieldValue {
  /**
   * When true, filter subtracts the viewed issues from all issues and matchesIssue inverts its
   * answer.
   */
  private boolean negative;

  protected ViewedFieldValue(String keyword, boolean negative) {
    super(null, keyword, "Viewed issues", 0);
    this.negative = negative;
  }

  public BaseField getAloneField() {
    return PredefinedField.CUSTOM;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> iterable, PredefinedField predefinedField) {
    return (nullSafeEqualsField(predefinedField, PredefinedField.CUSTOM));
  }

  @Override
  public Iterable<Entity> filter(PredefinedField onGroup, Context ctx, Entity currentUser) {
    if (nullSafeEqualsFilterGroup(onGroup, PredefinedField.CUSTOM)) {
      // Viewed state is read for the currentUser parameter.
      Iterable<Entity> issues = IssueChangeImpl.getViewedIssues(currentUser);
      if (negative) {
        issues = QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), issues);
      }
      return issues;
    } else {
      return null;
    }
  }

  @Override
  public Boolean matchesIssue(Entity issue, PredefinedField onGroup, Context ctx, Entity currentUser) {
    if (nullSafeEqualsMatchGroup(onGroup, PredefinedField.CUSTOM)) {
      boolean viewed = IssueChangeImpl.isViewed(currentUser, issue);
      // Example: viewed true with negative true returns false; viewed false with negative true
      // returns true.
      return negative ? !viewed : viewed;
    } else {
      return null;
    }
  }

  @Override
  public boolean matchesContext(Context ctx) {
    // Offered only when the application is not in restricted mode, read from the
    // "applicationMetaDataAux" bean.
    return !((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode();
  }

  public String getNameInLocale(Locale locale) {
    // ViewedInstaller keys the same words in every locale, so the keyword stands as it is.
    return name;
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle) {
    // The lookup uses the literal "viewed" under the "CUSTOM" field.
    return findKeyWord(keyWordBundle, ViewedFieldValue.class, "viewed", "CUSTOM", null);
  }

  private static boolean nullSafeEqualsField(final Object o1, final Object o2) {
    // True when both arguments are null or when o1.equals(o2); the two helpers below behave the
    // same.
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsFilterGroup(final Object o1, final Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsMatchGroup(final Object o1, final Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
