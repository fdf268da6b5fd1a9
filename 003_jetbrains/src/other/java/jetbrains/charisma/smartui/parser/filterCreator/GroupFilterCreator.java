/*
 * Filters issues by a user group for the user-related categories FOR, BY, UPDATED_BY, VOTED_BY,
 * COMMENTED_BY and USER. The group's name, defaulting to "All Users", serves as label, display
 * name and keyword. A group flagged allUsersGroup never looks at its members: each category maps
 * to one fixed condition, such as "has an assignee". For other groups, filter builds an issue set
 * from the group's users and matchesIssue tests one issue by the same rules, so the two must be
 * changed together. installKeyWords registers every existing group under "USER" and subscribes the
 * installer to UserGroup events.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupFilterCreator extends BaseIssueFilterCreator<Entity> {
  private static final String DESCRIPTION = "user group";

  public GroupFilterCreator(Entity group, int matchingStart) {
    // The group's "name" property is both the filter name and the keyword text, with "All Users"
    // used when it is unset.
    super(group, (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"), DESCRIPTION, matchingStart);
  }

  @Override
  public String getDisplayName(BaseField filterGroup) {
    return (String) PrimitiveAssociationSemantics.get(getFilterValue(), "name", String.class, "All Users");
  }

  @Override
  public boolean matches(Context.Activity activity, Iterable<Entity> project, BaseField category) {
    // A restriction applies only while suggesting a query for FOR. With no projects every group
    // fits. Otherwise the group must be among the assigneeGroups of at least one project. For
    // example, with two projects where only the second lists this group, the loop returns true on
    // the second project.
    if (activity == Context.Activity.SUGGESTING_QUERY && category == PredefinedField.FOR) {
      if (QueryOperations.isEmpty(project)) {
        return true;
      } else {
        for (Entity p : Sequence.fromIterable(project)) {
          if (QueryOperations.contains(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(p, "assigneeGroups")), getFilterValue())) {
            return true;
          }
        }
        return false;
      }
    }
    return true;
  }

  public BaseField getFilterGroup(BaseField category) {
    // The category is normalized by the same rule the user filter uses, so group and user filters
    // fall into the same groups.
    return UserFilterCreator.normalize(category);
  }

  public Iterable<Entity> filter(PredefinedField category, Context context, Entity me) {
    Entity group = getFilterValue();
    // The all-users group matches by plain issue properties instead of iterating members.
    if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      if (PredefinedField.FOR.equals(category)) {
        // FOR here means any issue whose assignee link is set.
        return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.UnaryNot(new QueryTree.LinkEqual("assignee", null)));
      }
      if (PredefinedField.VOTED_BY.equals(category)) {
        // The range runs from the next value above 0 up to infinity, so it selects issues with at
        // least one vote.
        return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.PropertyRange("votes", PrimitiveAssociationSemantics.<Integer>nextGreater(0, Integer.class), PrimitiveAssociationSemantics.<Integer>positiveInfinity(Integer.class)));
      }
      if (PredefinedField.COMMENTED_BY.equals(category)) {
        // This takes every comment's threadIssue, with duplicates removed, giving the issues that
        // have at least one comment.
        return QueryOperations.selectDistinct(new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.GetAll()), "threadIssue");
      }
      if (PredefinedField.BY.equals(category) || PredefinedField.UPDATED_BY.equals(category) || PredefinedField.USER.equals(category)) {
        return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
      }
      // Categories outside the handled set give an empty issue set.
      return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    }
    // The result starts empty and grows per member. A group with no users therefore yields an
    // empty set for every category.
    Iterable<Entity> result = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    for (Entity user : Sequence.fromIterable(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group))) {
      if (PredefinedField.FOR.equals(category)) {
        // assignee, reporter and updatedBy are to-one links, so per-user sets cannot share an
        // issue and concat adds no duplicates.
        result = QueryOperations.concat(result, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", user)));
      } else if (PredefinedField.BY.equals(category)) {
        result = QueryOperations.concat(result, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("reporter", user)));
      } else if (PredefinedField.UPDATED_BY.equals(category)) {
        result = QueryOperations.concat(result, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("updatedBy", user)));
      } else if (PredefinedField.VOTED_BY.equals(category)) {
        // An issue can have several voters, so union is used to avoid listing an issue twice when
        // two members voted.
        result = QueryOperations.union(result, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("voters", user)));
      } else if (PredefinedField.COMMENTED_BY.equals(category)) {
        result = QueryOperations.union(result, IssueCommentImpl.whereCommentedBy(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), user));
      } else if (PredefinedField.USER.equals(category)) {
        // Each recursive call already walks all members, so the combined FOR, BY and COMMENTED_BY
        // set is complete after the first member and the method returns at once.
        result = QueryOperations.union(QueryOperations.union(filter(PredefinedField.FOR, context, me), filter(PredefinedField.BY, context, me)), filter(PredefinedField.COMMENTED_BY, context, me));
        return result;
      } else {
        // An unsupported category returns the still-empty result at the first member.
        return result;
      }
    }
    return result;
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField category, Context context, Entity me) {
    Entity group = getFilterValue();
    // This mirrors filter's all-users branch case by case, so a single issue is judged the same
    // way the query would judge it.
    if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      if (PredefinedField.FOR.equals(category)) {
        return !(EntityOperations.equals(AssociationSemantics.getToOne(it, "assignee"), null));
      }
      if (PredefinedField.VOTED_BY.equals(category)) {
        // This matches the votes range in filter: only a positive count qualifies.
        return (Integer) PrimitiveAssociationSemantics.get(it, "votes", Integer.class, null) > 0;
      }
      if (PredefinedField.COMMENTED_BY.equals(category)) {
        // An issue counts as commented when its comments link is non-empty, which matches the
        // threadIssue query in filter.
        return Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.<Entity>getToMany(it, "comments"))).isNotEmpty();
      }
      if (PredefinedField.BY.equals(category) || PredefinedField.UPDATED_BY.equals(category) || PredefinedField.USER.equals(category)) {
        return true;
      }
      return false;
    }
    if (PredefinedField.FOR.equals(category)) {
      // FOR, BY and UPDATED_BY check whether the issue's single linked user is one of the group's
      // users.
      return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.getToOne(it, "assignee"));
    }
    if (PredefinedField.BY.equals(category)) {
      return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.getToOne(it, "reporter"));
    }
    if (PredefinedField.UPDATED_BY.equals(category)) {
      return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.getToOne(it, "updatedBy"));
    }
    if (PredefinedField.VOTED_BY.equals(category)) {
      // Voters are many, so the issue matches when at least one voter is also a group member.
      return !(QueryOperations.isEmpty(QueryOperations.intersect(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(it, "voters")))));
    }
    if (PredefinedField.COMMENTED_BY.equals(category)) {
      return !(QueryOperations.isEmpty(QueryOperations.intersect(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), IssueCommentImpl.getCommenters(it))));
    }
    if (PredefinedField.USER.equals(category)) {
      // USER combines the same three categories as filter does: FOR, BY and COMMENTED_BY.
      return matchesIssue(it, PredefinedField.FOR, context, me) || matchesIssue(it, PredefinedField.BY, context, me) || matchesIssue(it, PredefinedField.COMMENTED_BY, context, me);
    }
    return false;
  }

  @Override
  public boolean isUserDependant() {
    // Results never depend on the me argument, so they do not vary between users.
    return false;
  }

  public static void installKeyWords(KeyWordBundle keyWordBundle) {
    // The anonymous installer stores groups under the "USER" key, not as plurals, and uses the
    // group name as the option text.
    SpaceSeparatedInstaller<Entity> installer = new SpaceSeparatedInstaller<Entity>(keyWordBundle, "USER", false) {
      @Override
      protected String getOption(Entity group) {
        return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
      }

      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new GroupFilterCreator(entity, matchingStart);
      }
    };
    // Existing groups are installed first. Events on UserGroup entities are then sent to the same
    // installer.
    installer.install(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("UserGroup", installer);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // The lookup uses the group's name under "USER", with the group itself as the value to match.
    return findKeyWord(keyWordBundle, GroupFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "All Users"), "USER", value);
  }
}
