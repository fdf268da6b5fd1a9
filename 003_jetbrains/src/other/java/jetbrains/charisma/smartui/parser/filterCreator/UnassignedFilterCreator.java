/*
 * Supplies the query keywords "no user" and "unassigned", which select issues whose user link in
 * the chosen role is empty. getFilterGroup picks the role from the category. filter builds a store
 * query for that role, and matchesIssue answers the same question for one loaded issue, branching
 * over the same roles. installKeyWords registers both keywords under the USER category, and the
 * "unassigned" instance points at the "no user" instance as its categorized synonym.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.jetbrains.annotations.Nullable;

public class UnassignedFilterCreator extends BaseEmptyFilterCreator<Entity> {
  private static final String NO_USER = "no user";
  /**
   * Set only on the "unassigned" instance, where it refers to the "no user" instance; it is null
   * on the "no user" instance, which then falls back to the inherited synonym.
   */
  private UnassignedFilterCreator categorizedSynonym;

  public UnassignedFilterCreator(String keyword, UnassignedFilterCreator categorizedSynonym) {
    super(keyword, NO_USER);
    this.categorizedSynonym = categorizedSynonym;
  }

  @Override
  public String getDisplayName(BaseField filterGroup) {
    if (PredefinedField.FOR.equals(filterGroup)) {
      return "Unassigned";
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return "Unvoted";
    } else {
      return super.getDisplayName(filterGroup);
    }
  }

  /**
   * A missing category defaults to FOR, so a bare "unassigned" means no assignee; any other
   * category goes through UserFilterCreator.normalize, which maps UPDATED, COMMENTED and CREATED
   * onto their by-user roles.
   */
  public BaseField getFilterGroup(BaseField baseField) {
    if (baseField == null) {
      return PredefinedField.FOR;
    }
    return UserFilterCreator.normalize(baseField);
  }

  @Override
  public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField baseField) {
    BaseField g = getFilterGroup(baseField);
    // Only while suggesting queries is the keyword limited to the FOR and VOTED_BY roles, the two
    // that getDisplayName names; e.g. category CREATED normalizes to BY and is not suggested, but
    // it still matches under any other activity.
    return activity != Context.Activity.SUGGESTING_QUERY || g == PredefinedField.FOR || g == PredefinedField.VOTED_BY;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.FOR.equals(filterGroup)) {
      // Each single role becomes a LinkEqual against null, which matches issues with no target on
      // that link.
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", null));
    } else if (PredefinedField.BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("reporter", null));
    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("updatedBy", null));
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("voters", null));
    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      // Commenters are not a direct issue link, so this delegates to
      // IssueCommentImpl.whereCommentedBy over every issue, with a null user.
      return IssueCommentImpl.whereCommentedBy(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), null);
    } else if (PredefinedField.USER.equals(filterGroup)) {
      // USER unions the FOR and BY queries, so an issue qualifies when either its assignee or its
      // reporter is empty.
      return QueryOperations.union(filter(PredefinedField.FOR, context, me), filter(PredefinedField.BY, context, me));
    }
    return null;
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.FOR.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "assignee"), null);
    } else if (PredefinedField.BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "reporter"), null);
    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "updatedBy"), null);
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      // Voters are a to-many link, so the per-issue check is an empty voter list rather than a
      // comparison with null.
      return Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(it, "voters"))).isEmpty();
    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return false;
    } else if (PredefinedField.USER.equals(filterGroup)) {
      return matchesIssue(it, PredefinedField.FOR, context, me) || matchesIssue(it, PredefinedField.BY, context, me);
    }
    return false;
  }

  @Override
  public BaseIssueFilterCreator getCategorizedSynonym() {
    return categorizedSynonym != null ? categorizedSynonym : super.getCategorizedSynonym();
  }

  public static void installKeyWords(final KeyWordInstaller installer) {
    // The "no user" instance is created first so the "unassigned" instance can take it as its
    // categorized synonym; both are added under USER.
    UnassignedFilterCreator categorizedValue = new UnassignedFilterCreator(NO_USER, null);
    installer.add("USER", NO_USER, categorizedValue, false);
    installer.add("USER", "unassigned", new UnassignedFilterCreator("unassigned", categorizedValue), false);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    return findKeyWord(keyWordBundle, UnassignedFilterCreator.class, NO_USER, "USER", null);
  }
}
