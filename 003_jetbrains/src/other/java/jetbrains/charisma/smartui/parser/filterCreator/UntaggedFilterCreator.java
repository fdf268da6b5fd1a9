/*
 * Supplies the "no tag" and "untagged" query keywords, which select issues that carry none of the
 * tags the current user may see. Both filter and matchesIssue first pass tags through
 * IssueTagImpl.applyPermissions for the resident user, so an issue tagged only with hidden tags
 * still counts as untagged. installKeyWords registers the pair under TAG, and the "untagged"
 * instance uses the "no tag" instance as its categorized synonym.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.jetbrains.annotations.Nullable;

public class UntaggedFilterCreator extends BaseEmptyFilterCreator<Entity> {
  public static final String UNTAGGED = "untagged";
  public static final String NO_TAG = "no tag";

  private UntaggedFilterCreator categorizedSynonym;

  public UntaggedFilterCreator(String keyword, UntaggedFilterCreator categorizedSynonym) {
    super(keyword, "empty list of tags");
    this.categorizedSynonym = categorizedSynonym;
  }

  /**
   * A missing category defaults to TAG, and any other category is returned unchanged; filter and
   * matchesIssue ignore the group anyway.
   */
  public BaseField getFilterGroup(BaseField category) {
    return category == null ? PredefinedField.TAG : category;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    // Works on sets: take every visible tag, collect the distinct issues those tags hold, then
    // subtract them from all issues; e.g. if visible tags sit on issues A and B out of A, B and C,
    // only C remains.
    Iterable<Entity> visibleTags = IssueTagImpl.applyPermissions(CurrentUserResidence.getResident(), new TreeKeepingEntityIterable(null, "IssueTag", new QueryTree.GetAll()));
    Iterable<Entity> taggedIssues = QueryOperations.selectManyDistinct(visibleTags, "issues");
    return QueryOperations.exclude(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), taggedIssues);
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    // Per-issue counterpart of filter: the issue's own tags, narrowed to those the resident user
    // can see, must be empty.
    return QueryOperations.isEmpty(IssueTagImpl.applyPermissions(CurrentUserResidence.getResident(),
    new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(it, "tags"))));
  }

  @Override
  public BaseIssueFilterCreator getCategorizedSynonym() {
    return categorizedSynonym != null ? categorizedSynonym : super.getCategorizedSynonym();
  }

  public static void installKeyWords(final KeyWordInstaller installer) {
    // Created first so the "untagged" instance can reference it as its categorized synonym.
    UntaggedFilterCreator categorizedValue = new UntaggedFilterCreator(NO_TAG, null);
    installer.add("TAG", NO_TAG, categorizedValue, false);
    installer.add("TAG", UNTAGGED, new UntaggedFilterCreator(UNTAGGED, categorizedValue), false);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    return findKeyWord(keyWordBundle, UntaggedFilterCreator.class, NO_TAG, "TAG", null);
  }
}
