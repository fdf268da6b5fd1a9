/*
 * Builds the keyword values that a filter UI can offer for a predefined issue field, either across
 * a set of issues (selectUsedValues) or for a single issue (getUsedValues). User links go through
 * users or user, tags go through tags, and dates go through periods or a DateGrouping. Each entity
 * or period is turned into an IFieldValue by a lookup in the "prefixTrees" bean from the
 * ServiceLocator. meUser decides which user becomes the "my" keyword and which tags are visible.
 * Fields with no keyword values, and any field not matched, return null rather than an empty
 * sequence, so callers must check for null.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.complex.user.UserFieldValue;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.service.UserFieldService;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.NamedDatePeriodFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.TagFieldValue;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UsedValueUtil {

  public UsedValueUtil() {
  }

  /**
   * For each user link, the method first checks whether any issue lacks the link. If so, it sets
   * hasEmpty and narrows issues to those that have the link, so the distinct selection holds only
   * real users and the missing case appears once, as the empty-user keyword. For example, issues
   * reported by A, by meUser and by nobody give hasEmpty true and users {A, meUser}, which users
   * turns into my, empty, A.
   */
  public static Iterable<IFieldValue> selectUsedValues(PredefinedField field, Iterable<Entity> issues, final Entity meUser) {
    if (PredefinedField.BY.equals(field)) {
      boolean hasEmpty = !QueryOperations.isEmpty(QueryOperations.query(issues, "Issue", new LinkEqual("reporter", null)));
      if (hasEmpty) {
        issues = QueryOperations.query(issues, "Issue", new UnaryNot(new LinkEqual("reporter", null)));
      }
      // reporter is a single link, so selectDistinct is enough here; voters, a to-many link, needs
      // selectManyDistinct below.
      Iterable<Entity> otherUsers = QueryOperations.selectDistinct(issues, "reporter");
      return UsedValueUtil.users(meUser, hasEmpty, otherUsers);
    } else if (PredefinedField.VOTES.equals(field)) {
      // Votes, issue, summary and links have no enumerable used values, so they return null, like
      // the final else branch.
      return (Iterable<IFieldValue>) null;
    } else if (PredefinedField.VOTED_BY.equals(field)) {
      boolean hasEmpty = !QueryOperations.isEmpty(QueryOperations.query(issues, "Issue", new LinkEqual("voters", null)));
      if (hasEmpty) {
        issues = QueryOperations.query(issues, "Issue", new UnaryNot(new LinkEqual("voters", null)));
      }
      Iterable<Entity> otherUsers = QueryOperations.selectManyDistinct(issues, "voters");
      return UsedValueUtil.users(meUser, hasEmpty, otherUsers);
    } else if (PredefinedField.ISSUE.equals(field)) {
      return (Iterable<IFieldValue>) null;
    } else if (PredefinedField.UPDATED.equals(field)) {
      // Each date field passes periods a closure that filters issues by one date property for a
      // given period, using the resident from CurrentUserResidence.
      return UsedValueUtil.periods(issues, new _FunctionTypes._return_P2_E0<Iterable<Entity>, DatePeriod, Iterable<Entity>>() {
        public Iterable<Entity> invoke(DatePeriod d, Iterable<Entity> i) {
          return d.filterByUpdated(i, CurrentUserResidence.getResident());
        }
      });
    } else if (PredefinedField.UPDATED_BY.equals(field)) {
      boolean hasEmpty = !QueryOperations.isEmpty(QueryOperations.query(issues, "Issue", new LinkEqual("updatedBy", null)));
      if (hasEmpty) {
        issues = QueryOperations.query(issues, "Issue", new UnaryNot(new LinkEqual("updatedBy", null)));
      }
      Iterable<Entity> otherUsers = QueryOperations.selectDistinct(issues, "updatedBy");
      return UsedValueUtil.users(meUser, hasEmpty, otherUsers);
    } else if (PredefinedField.PROJECT.equals(field)) {
      // Distinct projects are sorted by name in ascending order before being mapped, so the
      // keywords appear alphabetically.
      Iterable<Entity> values = QueryOperations.query(QueryOperations.selectDistinct(issues, "project"), "Project", new SortByProperty(null, "name", true));
      return Sequence.fromIterable(values).select(new ISelector<Entity, IFieldValue>() {
        public IFieldValue select(Entity it) {
          return ProjectFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), it);
        }
      });
    } else if (PredefinedField.CREATED.equals(field)) {
      return UsedValueUtil.periods(issues, new _FunctionTypes._return_P2_E0<Iterable<Entity>, DatePeriod, Iterable<Entity>>() {
        public Iterable<Entity> invoke(DatePeriod d, Iterable<Entity> i) {
          return d.filterByCreated(i, CurrentUserResidence.getResident());
        }
      });
    } else if (PredefinedField.RESOLVED.equals(field)) {
      return UsedValueUtil.periods(issues, new _FunctionTypes._return_P2_E0<Iterable<Entity>, DatePeriod, Iterable<Entity>>() {
        public Iterable<Entity> invoke(DatePeriod d, Iterable<Entity> i) {
          return d.filterByResolved(i, CurrentUserResidence.getResident());
        }
      });
    } else if (PredefinedField.SUMMARY.equals(field)) {
      return (Iterable<IFieldValue>) null;
    } else if (PredefinedField.TAG.equals(field)) {
      return UsedValueUtil.tags(meUser, QueryOperations.selectManyDistinct(issues, "tags"));
    } else if (PredefinedField.LINKS.equals(field)) {
      return (Iterable<IFieldValue>) null;
    } else {
      return (Iterable<IFieldValue>) null;
    }
  }

  /**
   * Per-issue variant: single-valued fields are wrapped in a singleton. Voters go through users
   * with hasEmpty false, so an issue with no voters yields an empty sequence, while a missing
   * reporter or updatedBy becomes the empty-user keyword through user.
   */
  public static Iterable<IFieldValue> getUsedValues(PredefinedField field, Entity issue, final Entity meUser, DateGrouping grouping) {
    if (PredefinedField.BY.equals(field)) {
      return Sequence.<IFieldValue>singleton(UsedValueUtil.user(meUser, AssociationSemantics.getToOne(issue, "reporter")));
    } else if (PredefinedField.VOTES.equals(field)) {
      return (Iterable<IFieldValue>) null;
    } else if (PredefinedField.VOTED_BY.equals(field)) {
      return UsedValueUtil.users(meUser, false, AssociationSemantics.getToMany(issue, "voters"));
    } else if (PredefinedField.ISSUE.equals(field)) {
      return (Iterable<IFieldValue>) null;
    } else if (PredefinedField.UPDATED.equals(field)) {
      // The raw timestamp Long is handed straight to the grouping, which maps it to a single
      // period value.
      return Sequence.<IFieldValue>singleton(grouping.period((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)));
    } else if (PredefinedField.UPDATED_BY.equals(field)) {
      return Sequence.<IFieldValue>singleton(UsedValueUtil.user(meUser, AssociationSemantics.getToOne(issue, "updatedBy")));
    } else if (PredefinedField.PROJECT.equals(field)) {
      return Sequence.<IFieldValue>singleton(ProjectFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), AssociationSemantics.getToOne(issue, "project")));
    } else if (PredefinedField.CREATED.equals(field)) {
      return Sequence.<IFieldValue>singleton(grouping.period((Long) PrimitiveAssociationSemantics.get(issue, "created", null)));
    } else if (PredefinedField.RESOLVED.equals(field)) {
      return Sequence.<IFieldValue>singleton(grouping.period((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)));
    } else if (PredefinedField.SUMMARY.equals(field)) {
      return (Iterable<IFieldValue>) null;
    } else if (PredefinedField.TAG.equals(field)) {
      return UsedValueUtil.tags(meUser, AssociationSemantics.getToMany(issue, "tags"));
    } else if (PredefinedField.LINKS.equals(field)) {
      return (Iterable<IFieldValue>) null;
    } else {
      return (Iterable<IFieldValue>) null;
    }
  }

  /**
   * Orders the visible tags as the star tag first, then tags owned by meUser, then tags owned by
   * others; each group keeps the name order of foundValues. Unpinned tags are then dropped and the
   * rest are mapped to keywords.
   */
  public static Iterable<IFieldValue> tags(final Entity meUser, Iterable<Entity> tags) {
    Iterable<Entity> foundValues = QueryOperations.query(IssueTagImpl.applyPermissions(meUser, tags), "IssueTag", new SortByProperty(null, "name", true));
    // The star tag is fetched with false as the third argument and is promoted only if it is among
    // the permitted, used tags; otherwise favorites stays null.
    Entity star = IssueTagImpl.getTag(meUser, IssueTagImpl.getStar(), false);
    Entity favorites = (QueryOperations.contains(foundValues, star) ? star : null);
    Iterable<Entity> explicit = IssueTagImpl.whereExplicit(foundValues);
    Iterable<Entity> ownTags = QueryOperations.query(explicit, "IssueTag", new LinkEqual("owner", meUser));
    Iterable<Entity> sharedTags = QueryOperations.query(explicit, "IssueTag", new UnaryNot(new LinkEqual("owner", meUser)));
    // favorites first, then own tags, then tags shared by others
    Iterable<Entity> result = QueryOperations.concat(ownTags, sharedTags);
    // The star tag is prepended only when it was found among the used tags.
    if (!EntityOperations.equals(favorites, null)) {
      result = QueryOperations.concat(QueryOperations.singleton(favorites), result);
    }
    // Filtering after concatenation keeps the order built above, and removes any tag that
    // isNotUnpinned rejects for meUser, the star tag included.
    result = Sequence.fromIterable(result).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(meUser, it);
      }
    });
    return Sequence.fromIterable(result).select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return TagFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), it);
      }
    });
  }

  /**
   * Resolves one user in a fixed order: meUser maps to the "my" keyword, null maps to the
   * empty-user keyword, and any other user maps to its own keyword. Checking meUser first means
   * the current user always gets the "my" keyword, even though findUserField could also match it.
   */
  public static IFieldValue user(Entity meUser, Entity value) {
    IFieldValue field;
    if (EntityOperations.equals(meUser, value)) {
      return UserFieldService.findMyField((PrefixTrees) ServiceLocator.getBean("prefixTrees"));
    } else if (EntityOperations.equals(null, value)) {
      return UserFieldService.findEmptyUserField((PrefixTrees) ServiceLocator.getBean("prefixTrees"));
    }
    field = UserFieldService.findUserField((PrefixTrees) ServiceLocator.getBean("prefixTrees"), value);
    if (field != null) {
      return field;
    }
    // login defaults to "<no user>" when unset and is lower-cased before it is compared with the
    // taboo names.
    String login = (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>");
    if (login != null && CollectionSequence.fromCollection(((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).tabooUserNames).contains(login.toLowerCase())) {
      // A user in the taboo list gets a fresh UserFieldValue with 0 instead of a keyword found in
      // the prefix trees.
      return new UserFieldValue(value, 0);
    } else {
      // Any other user without a keyword is a hard failure for the caller.
      throw new IllegalArgumentException("Can't find value for user " + value);
    }
  }

  /**
   * Result order is the "my" keyword, then the empty-user keyword, then the remaining users sorted
   * by fullName in ascending order. The first two appear only when hasMe or hasEmpty is true.
   */
  private static Iterable<IFieldValue> users(final Entity meUser, boolean hasEmpty, Iterable<Entity> nonEmptyUsers) {
    boolean hasMe = QueryOperations.contains(nonEmptyUsers, meUser);
    Iterable<Entity> otherUsers = nonEmptyUsers;
    // me and empty stay null when absent; the final concatenation wraps them with
    // Sequence.fromIterable.
    Iterable<IFieldValue> me = null;
    if (hasMe) {
      me = Sequence.<IFieldValue>singleton(UserFieldService.findMyField((PrefixTrees) ServiceLocator.getBean("prefixTrees")));
      // meUser is removed from the sorted list so it is not listed twice, once as "my" and once by
      // name.
      otherUsers = QueryOperations.exclude(nonEmptyUsers, QueryOperations.singleton(meUser));
    }
    Iterable<IFieldValue> empty = null;
    if (hasEmpty) {
      empty = Sequence.<IFieldValue>singleton(UserFieldService.findEmptyUserField((PrefixTrees) ServiceLocator.getBean("prefixTrees")));
    }
    Iterable<Entity> sortedUsers = QueryOperations.query(otherUsers, "User", new SortByProperty(null, "fullName", true));
    Iterable<IFieldValue> users = Sequence.fromIterable(sortedUsers).select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        // Maps with findUserField directly, without the meUser, null and taboo handling that user
        // applies.
        return UserFieldService.findUserField((PrefixTrees) ServiceLocator.getBean("prefixTrees"), it);
      }
    });
    return Sequence.fromIterable(me).concat(Sequence.fromIterable(empty)).concat(Sequence.fromIterable(users));
  }

  /**
   * Runs the filter once for each period from NamedDatePeriod.getFilterPeriods, so each period
   * costs one query. Matching periods keep the order of that list. For example, if only the second
   * of three periods matches any issue, the result holds just that one keyword.
   */
  private static Iterable<IFieldValue> periods(Iterable<Entity> issues, _FunctionTypes._return_P2_E0<? extends Iterable<Entity>, ? super DatePeriod, ? super Iterable<Entity>> filterBy) {
    List<IFieldValue> foundFilters = ListSequence.fromList(new ArrayList<IFieldValue>());
    // keep only the named periods that match at least one issue
    for (NamedDatePeriod datePeriod : Sequence.fromIterable(NamedDatePeriod.getFilterPeriods())) {
      if (!(QueryOperations.isEmpty(filterBy.invoke(datePeriod, issues)))) {
        IFieldValue filterField = NamedDatePeriodFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), datePeriod);
        ListSequence.fromList(foundFilters).addElement(filterField);
      }
    }
    return foundFilters;
  }
}
