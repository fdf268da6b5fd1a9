/*
 * Represents one user group as a search and command value for user-based predefined fields
 * (reporter, updater, voters, commenters) and for issue visibility. filter turns the group into an
 * issue query, matchesIssue answers the same question for a single issue in memory, and create and
 * canCreateExecutor handle the visibility command. The all-users group is handled separately
 * throughout. Other groups are resolved either by one link query through the users' groups link
 * or, as for commenters, by combining per-user queries, which MAX_USERS_HANDLED caps.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BaseCustomFieldValue;
import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.complex.user.UserFieldValue;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.commands.SetVisibilityGroupCommandExecutor;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.parser.search.HeavyRequestException;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class GroupFieldValue extends BaseCustomFieldValue<Entity> implements PredefinedFieldValue {
  /**
   * Upper bound on how many per-user queries the combining filter will build; past it a
   * HeavyRequestException is thrown.
   */
  private static final int MAX_USERS_HANDLED = 200;

  public GroupFieldValue(Entity group, int matchingStart) {
    super(group, matchingStart, (SingleGroupFieldType) ServiceLocator.getBean("singleGroupFieldType"));
  }

  protected String getName(Entity value) {
    return PrimitiveAssociationSemantics.get(value, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  public String getDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GroupFieldValue.user_group");
  }

  /**
   * True only when the field is one the single-user field type accepts or is VISIBLE_TO, and the
   * context lets the group be seen.
   */
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return (Sequence.fromIterable(SingleUserFieldType.ACCEPTABLE_FIELDS).contains(field) || PredefinedField.VISIBLE_TO.equals(field)) && context.isVisibleGroup(this.getFieldValue());
  }

  public Iterable<Entity> filter(final PredefinedField field, final Context context, Entity me) {
    // Per-user query for when issues are built up user by user; it defers to UserFieldValue.filter
    // for the same field.
    final _FunctionTypes._return_P1_E0<? extends Iterable<Entity>, ? super Entity> getForUser = new _FunctionTypes._return_P1_E0<Iterable<Entity>, Entity>() {
      public Iterable<Entity> invoke(Entity user) {
        return UserFieldValue.filter(field, user);
      }
    };
    if (PredefinedField.VOTED_BY.equals(field)) {
      // For the all-users group, 'voted by' means a vote count from nextGreater(0) to positive
      // infinity, so an issue with 1 vote matches and one with 0 does not.
      return filterOptimized(new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.query(null, "Issue", new PropertyRange("votes", PrimitiveAssociationSemantics.nextGreater(Integer.valueOf(0), Integer.class), PrimitiveAssociationSemantics.positiveInfinity(Integer.class)));
        }
      }, "voters");
    } else if (PredefinedField.COMMENTED_BY.equals(field)) {
      // Goes through the per-user combining filter; passing false always selects its
      // union-of-members branch, never the complement branch.
      return filter(false, new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.query(null, "Issue", new LinkNotNull("comments"));
        }
      }, getForUser);
    } else if (PredefinedField.BY.equals(field)) {
      return filterOptimized(new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.queryGetAll("Issue");
        }
      }, "reporter");
    } else if (PredefinedField.UPDATED_BY.equals(field)) {
      return filterOptimized(new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.queryGetAll("Issue");
        }
      }, "updatedBy");
    } else if (PredefinedField.VISIBLE_TO.equals(field)) {
      // The all-users group is mapped to null, so it matches issues with no permittedGroup set.
      Entity group = getFieldValue();
      if (PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
        group = null;
      }
      return QueryOperations.query(null, "Issue", new LinkEqual("permittedGroup", group));
    }
    // Fields not handled above yield an empty issue query.
    return QueryOperations.empty("Issue");
  }

  /**
   * Combines per-user queries into one result for the group. Example with 1000 users: a group of
   * 900 on a single-value field is above half (500), so the result is all issues minus those of
   * the 100 non-members; a group of 600 leaves 400 non-members, more than 200, so the request is
   * rejected. On a multi-value field, or with a group at or below half, the members' queries are
   * unioned, and a group of more than 200 members is rejected.
   */
  public Iterable<Entity> filter(boolean singleValueField, _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> getForAllUsers, _FunctionTypes._return_P1_E0<? extends Iterable<Entity>, ? super Entity> getForUser) {
    Entity group = getFieldValue();
    if (PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      return getForAllUsers.invoke();
    }
    Iterable<Entity> groupUsers = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group);
    int groupSize = QueryOperations.getSize(groupUsers);
    int usersSize;
    // Because && short-circuits, usersSize is assigned only when singleValueField is true, and it
    // is read only inside this branch. The division is integer: with 7 users the threshold is 3,
    // so a group of 4 takes this branch.
    if (singleValueField && groupSize > (usersSize = QueryOperations.getSize(QueryOperations.queryGetAll("User"))) / 2) {
      if (usersSize - groupSize > MAX_USERS_HANDLED) {
        throwHeavyRequestException(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
      }
      Iterable<Entity> result = QueryOperations.queryGetAll("Issue");
      // One exclusion per non-member, so the cost grows with usersSize - groupSize, which the
      // check above bounds.
      for (Entity user : Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("User"), groupUsers))) {
        result = QueryOperations.exclude(result, getForUser.invoke(user));
      }
      return result;
    } else {
      if (groupSize > MAX_USERS_HANDLED) {
        throwHeavyRequestException(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
      }
      Iterable<Entity> result = QueryOperations.empty("Issue");
      for (final Entity user : Sequence.fromIterable(groupUsers)) {
        // One union per member, so the cost grows with groupSize, which the check above bounds; an
        // empty group yields the empty issue query.
        result = QueryOperations.union(result, getForUser.invoke(user));
      }
      return result;
    }
  }

  /**
   * Always throws; the localized message takes the group name as its only argument.
   */
  private void throwHeavyRequestException(String groupName) {
    throw new HeavyRequestException(new LocalizationObject("GroupFieldValue.Search_request_commented_by_{0}_was_not_processed_because_it_might_cause_significant_system_slow-down_please_refine_the_query", groupName));
  }

  /**
   * Resolves the whole group in one query: issues whose userFieldName link leads to a User
   * matching LinkEqual on groups with this group. The all-users group uses the supplied query
   * instead.
   */
  public Iterable<Entity> filterOptimized(_FunctionTypes._return_P0_E0<? extends Iterable<Entity>> getForAllUsers, String userFieldName) {
    Entity group = getFieldValue();
    if (PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      return getForAllUsers.invoke();
    }
    return QueryOperations.query(null, "Issue", new LinksEqualDecorator(userFieldName, new LinkEqual("groups", group), "User"));
  }

  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    return matchesIssue(it, filterGroup, this);
  }

  /**
   * Projects that have a GroupProjectCustomField with this prototype, each listed once.
   */
  public Iterable<Entity> getProjectsUsingValue(Entity customFieldPrototype) {
    return QueryOperations.selectDistinct(QueryOperations.query(null, "GroupProjectCustomField", new LinkEqual("prototype", customFieldPrototype)), "project");
  }

  @Override
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context ctx) {
    // getCommandField may replace the given, possibly null, field before the VISIBLE_TO check.
    field = getCommandField(field);
    if (PredefinedField.VISIBLE_TO.equals(field)) {
      return new SetVisibilityGroupCommandExecutor(getFieldValue());
    } else {
      return super.create(commandList, commandType, field, ctx);
    }
  }

  @Override
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField field, Context ctx) {
    field = getCommandField(field);
    if (PredefinedField.VISIBLE_TO.equals(field)) {
      // Requires UPDATE access to the selected issues and that this group can be set as their
      // visibility group.
      return ctx.isSelectedIssuesAccessible(OperationImpl.UPDATE.get()) && ctx.canBeSetAsVisibleFor(this.getFieldValue());
    } else {
      return super.canCreateExecutor(commandList, commandType, field, ctx);
    }
  }

  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, Entity value) {
    // Keyword lookup by the group's name, with this class and the string GROUP passed to the
    // generic findKeyWord.
    return findKeyWord(keyWordBundle, GroupFieldValue.class, PrimitiveAssociationSemantics.get(value, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), "GROUP", value);
  }

  /**
   * In-memory counterpart of filter for a single issue. For the all-users group it checks for a
   * vote count above zero or any comment, returns true for reporter and updater, and for
   * visibility accepts either no permittedGroup or this group. For other groups, the reporter or
   * updater must be a member, or at least one voter or commenter must be a member, or
   * permittedGroup must equal the group.
   */
  public static Boolean matchesIssue(Entity issue, PredefinedField field, GroupFieldValue groupFilterCreator) {
    final Entity group = groupFilterCreator.getFieldValue();
    if (PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      if (PredefinedField.VOTED_BY.equals(field)) {
        return PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null) > 0;
      } else if (PredefinedField.COMMENTED_BY.equals(field)) {
        return Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(issue, "comments"))).isNotEmpty();
      } else if (PredefinedField.BY.equals(field) || PredefinedField.UPDATED_BY.equals(field)) {
        return true;
      } else if (PredefinedField.VISIBLE_TO.equals(field)) {
        return EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), null) || EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), group);
      }
    } else {
      if (PredefinedField.BY.equals(field)) {
        return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.getToOne(issue, "reporter"));
      } else if (PredefinedField.UPDATED_BY.equals(field)) {
        return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.getToOne(issue, "updatedBy"));
      } else if (PredefinedField.VOTED_BY.equals(field)) {
        return !(QueryOperations.isEmpty(QueryOperations.intersect(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.getToMany(issue, "voters"))));
      } else if (PredefinedField.COMMENTED_BY.equals(field)) {
        return !(QueryOperations.isEmpty(QueryOperations.intersect(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), IssueCommentImpl.getCommenters(issue))));
      } else if (PredefinedField.VISIBLE_TO.equals(field)) {
        return EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), group);
      }
    }
    // Null means the field is none of those handled above.
    return null;
  }
}
