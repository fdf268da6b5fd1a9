/*
 * Supplies the predefined "has attachment" keyword of the query language, described as "Issues
 * with attachments". It is accepted only under the CUSTOM predefined field. As a filter it returns
 * the set of issues with attachments, and it can also test one issue for attachments. filter and
 * matchesIssue return null for any other group, and findKeyWord fetches the installed instance
 * from the prefix trees under the "CUSTOM" key.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class HasAttachmentFieldValue extends BaseFieldValue<Entity> implements PredefinedFieldValue {
  /**
   * The keyword text; findKeyWord also uses it as the lookup key, so renaming it changes which
   * entry is found.
   */
  static final String HAS_ATTACHMENT = "has attachment";

  protected HasAttachmentFieldValue(int matchingStart) {
    super(null, HAS_ATTACHMENT, "Issues with attachments", matchingStart);
  }

  public BaseField getAloneField() {
    return PredefinedField.CUSTOM;
  }

  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    // The keyword is never accepted while the activity is SUGGESTING_QUERY, even for the CUSTOM
    // field.
    return nullSafeEqualsField(field, PredefinedField.CUSTOM) && activity != Context.Activity.SUGGESTING_QUERY;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    if (nullSafeEqualsFilterGroup(filterGroup, PredefinedField.CUSTOM)) {
      // Gives the whole matching issue set at once; matchesIssue below applies the same test to a
      // single issue.
      return IssueImpl.getIssuesWithAttachments();
    }
    return null;
  }

  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    if (nullSafeEqualsMatchGroup(filterGroup, PredefinedField.CUSTOM)) {
      // Resolves the persistent Issue class for the entity and asks it whether this entity has
      // attachments.
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).hasAttachments(it);
    }
    return null;
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle) {
    return findKeyWord(keyWordBundle, HasAttachmentFieldValue.class, HAS_ATTACHMENT, "CUSTOM", null);
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null value; the two
   * helpers below are identical.
   */
  private static boolean nullSafeEqualsField(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
  private static boolean nullSafeEqualsFilterGroup(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
  private static boolean nullSafeEqualsMatchGroup(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
