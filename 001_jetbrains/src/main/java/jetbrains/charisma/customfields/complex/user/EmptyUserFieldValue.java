/*
 * Represents the "no user" keyword value in issue queries for user-valued predefined fields.
 * `filter` builds a query for issues whose reporter, updater or voter link is empty, or that have
 * no comment by a null user. `matchesIssue` applies the same test to a single issue.
 * `acceptsPredefinedField` decides where the value may be used, and the voted-by group shows the
 * localized "Unvoted" name instead of the "No User" description. The synonym and special field are
 * fixed at construction and change both acceptance and the field reported as standing alone.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseEmptyFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

public class EmptyUserFieldValue extends BaseEmptyFieldValue<Entity> implements PredefinedFieldValue {
  /**
   * When non-null, returned by getCategorizedSynonym in place of the base class's synonym.
   */
  private EmptyUserFieldValue categorizedSynonym;
  /**
   * When set, this value is accepted only for this field and is reported as the alone field; when
   * null, the alone field falls back to VOTED_BY.
   */
  private PredefinedField specialField;
  public static final String NO_USER = "No User";
  public static final String UNVOTED = "Unvoted";

  public EmptyUserFieldValue(String keyWord, EmptyUserFieldValue categorizedSynonym, PredefinedField specialField) {
    // The localized "No User" text is looked up here, so each instance keeps the description
    // current at creation time.
    super(keyWord, getNoUserDescription());
    this.categorizedSynonym = categorizedSynonym;
    this.specialField = specialField;
  }

  public PredefinedField getSpecialField() {
    return specialField;
  }

  @Override
  public String getDisplayName(BaseField filterGroup) {
    if (PredefinedField.VOTED_BY.equals(filterGroup))
      return getUnvotedName();
    return super.getDisplayName(filterGroup);
  }

  @Override
  public BaseField getAloneField() {
    return specialField != null ? specialField : PredefinedField.VOTED_BY;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    // Fields outside SingleUserFieldType.ACCEPTABLE_FIELDS are rejected before the special-field
    // rule is consulted.
    if (!(Sequence.fromIterable(SingleUserFieldType.ACCEPTABLE_FIELDS).contains(field)))
      return false;
    if (specialField != null) {
      return nullSafeEquals(field, specialField);
    }
    // Without a special field, the value is accepted in every activity except query suggestion, so
    // it is not offered while suggesting.
    return activity != Context.Activity.SUGGESTING_QUERY;
  }

  @Override
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.BY.equals(filterGroup)) {
      // Each branch queries Issue entities for a LinkEqual against a null entity on the link that
      // the filter group names.
      return QueryOperations.query((Iterable<Entity>) null, "Issue", new LinkEqual("reporter", (Entity) null));

    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return QueryOperations.query((Iterable<Entity>) null, "Issue", new LinkEqual("updatedBy", (Entity) null));
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return QueryOperations.query((Iterable<Entity>) null, "Issue", new LinkEqual("voters", (Entity) null));
    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      // Commented-by is delegated to IssueCommentImpl.whereCommentedBy over all issues with a null
      // user.
      return IssueCommentImpl.whereCommentedBy(QueryOperations.<Entity>queryGetAll("Issue"), (Entity) null);
    } else {
      // Groups other than the four handled ones yield null rather than a query.
      return null;
    }
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "reporter"), null);

    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "updatedBy"), null);

    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      // Voters is a to-many link, so "no voter" means an empty collection rather than a null
      // target.
      return Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(it, "voters")).isEmpty();

    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      // Commented-by never matches a single issue here, while any other unhandled group returns
      // null instead of false.
      return false;

    } else {
      return null;
    }
  }

  @Override
  public BaseFieldValue getCategorizedSynonym() {
    return categorizedSynonym != null ? categorizedSynonym : super.getCategorizedSynonym();
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle) {
    // Passes this class, the localized description and "USER" to the inherited lookup; the result
    // may be null.
    return findKeyWord(keyWordBundle, EmptyUserFieldValue.class, getNoUserDescription(), "USER", null);
  }

  public static String getNoUserDescription() {
    // The localizer bean is fetched from ServiceLocator on every call.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyUserFieldValue.No_User");
  }

  public static String getUnvotedName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyUserFieldValue.Unvoted");
  }

  /**
   * Two nulls are equal, and a null against a non-null value is unequal; for example (null,
   * VOTED_BY) gives false and (null, null) gives true.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
