/*
 * A search keyword for a user-typed custom field that connects the query language to the field's
 * values through UserFieldType. It handles three value kinds itself (a specific user, the empty
 * value and a user group) for accepting, filtering and matching, and passes every other value to
 * CategorizedCustomField. It also chooses which user to store when a group is assigned to an
 * issue, and sorts issues by the stored user's login. To build suggestions, it lists the values
 * used in a set of issues: the "me" keyword first, then empty-value keywords per project, then
 * other users by login.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.group.GroupFieldValue;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserUserField extends CategorizedCustomField {
  /**
   * Reported by isMultivalue and set only by the constructor; it does not change how filtering or
   * matching work here.
   */
  private boolean multiValue;
  private UserFieldType userFieldType;

  public ParserUserField(Entity field, boolean multiValue, UserFieldType fieldType) {
    super(field);

    this.multiValue = multiValue;
    this.userFieldType = fieldType;
  }

  @Override
  public boolean isMultivalue() {
    return multiValue;
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return SingleUserFieldType.USER_TREES;
  }

  protected UserFieldType getCustomFieldType() {
    return userFieldType;
  }

  @Override
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {

    if (value instanceof UserFieldValue) {
      // Outside query suggestion any user is accepted. While suggesting, only users that the
      // context offers for this prototype in the given projects are accepted.
      if (activity != Context.Activity.SUGGESTING_QUERY) {
        return true;
      }
      return context.getUsers(getCustomFieldPrototype(), projects).contains(((UserFieldValue) value).getFieldValue());
    }
    if (value instanceof EmptyUserFieldValue) {
      final EmptyUserFieldValue emptyUserFilterCreator = (EmptyUserFieldValue) value;
      // Only a plain empty value without a special field is accepted, and never while suggesting.
      return emptyUserFilterCreator.getSpecialField() == null && activity != Context.Activity.SUGGESTING_QUERY;
    }
    if (value instanceof GroupFieldValue) {
      // Invisible groups are rejected in every activity, before the suggestion check is made.
      if (!(context.isVisibleGroup(((GroupFieldValue) value).getFieldValue()))) {
        return false;
      }
      if (activity != Context.Activity.SUGGESTING_QUERY) {
        return true;
      }

      final Entity group = ((GroupFieldValue) value).getFieldValue();
      // While suggesting, a group counts only if some project uses this prototype with a bundle
      // containing it. All user project fields are filtered one by one for bundles holding the
      // group, then intersected with the fields of this prototype. The result is reduced to
      // distinct projects and compared with the given projects by the inherited overload.
      Iterable<Entity> matchesBundle = Sequence.<Entity>fromIterable(QueryOperations.<Entity>queryGetAll("UserProjectCustomField")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "bundle"), "groups"), group);
        }
      });
      Iterable<Entity> matchesPrototype = QueryOperations.<Entity>query(null, "UserProjectCustomField", new LinkEqual("prototype", getCustomFieldPrototype()));
      Iterable<Entity> projectsUsingEnumFieldForPrototype = QueryOperations.<Entity>selectDistinct(QueryOperations.<Entity>intersect(matchesBundle, matchesPrototype), "project");
      return acceptsFieldValue(projects, projectsUsingEnumFieldForPrototype);
    }
    // Passes the context's current activity rather than the activity argument.
    return super.acceptsFieldValue(context.getCurrentActivity(), projects, value);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof UserFieldValue) {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(me);
        final Entity user = ((UserFieldValue) filterField).getFieldValue();

        return userFieldType.filter(QueryOperations.<Entity>queryGetAll("Issue"), getCustomFieldPrototype(), user);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
    if (filterField instanceof EmptyUserFieldValue) {
      // A null user asks UserFieldType for the issues whose field is empty.
      return userFieldType.filter(QueryOperations.<Entity>queryGetAll("Issue"), getCustomFieldPrototype(), null);
    }
    if (filterField instanceof GroupFieldValue) {
      final GroupFieldValue groupFilterCreator = (GroupFieldValue) filterField;

      // Issues that have any value: all issues minus those where the field is empty. This is
      // handed as a function to filterOptimized together with the prototype's id.
      _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> getForAllUsers = new _FunctionTypes._return_P0_E0<Iterable<Entity>>() {
        public Iterable<Entity> invoke() {
          return QueryOperations.<Entity>exclude(QueryOperations.<Entity>queryGetAll("Issue"), userFieldType.filter(QueryOperations.<Entity>queryGetAll("Issue"), getCustomFieldPrototype(), null));
        }
      };

      return groupFilterCreator.filterOptimized(getForAllUsers, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype()));
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof UserFieldValue) {
      final Entity user = ((UserFieldValue) filterField).getFieldValue();
      // True when the user is among the issue's values, which covers single- and multi-valued
      // fields the same way.
      return Sequence.fromIterable(userFieldType.getValues(issue, getCustomFieldPrototype())).contains(user);
    }
    if (filterField instanceof EmptyUserFieldValue) {
      // Matches when the field holds no user at all.
      return Sequence.fromIterable(userFieldType.getValues(issue, getCustomFieldPrototype())).isEmpty();
    }
    if (filterField instanceof GroupFieldValue) {
      final GroupFieldValue groupFilterCreator = (GroupFieldValue) filterField;

      Entity group = groupFilterCreator.getFieldValue();
      Iterable<Entity> groupUsers = userFieldType.getValues(issue, getCustomFieldPrototype());
      // For the all-users group, any non-empty value matches. Otherwise the issue's users are
      // intersected with the group members. Example: values {a, b} and members {b, c} leave {b},
      // so the result is true.
      if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
        groupUsers = QueryOperations.<Entity>intersect(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), groupUsers);
      }
      return !(QueryOperations.isEmpty(groupUsers));
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Boolean setIssueValue(Entity issue, IFieldValue filterField, final Context context, final Entity me) {

    // Only group values are handled here, and the first rule that applies picks the stored user:
    // me if in the group, else the project leader if in the group, else the first member who is
    // not banned. Returns false and sets nothing when no rule applies, for example when every
    // member is banned.
    if (DnqUtils._instanceOf(filterField.getFieldValue(), "UserGroup")) {
      final Entity group = DnqUtils.<Entity>cast(filterField.getFieldValue(), "UserGroup");
      Iterable<Entity> groupUsers = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group);
      if (QueryOperations.contains(groupUsers, me)) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).setValue(issue, me, getCustomFieldPrototype());
        return true;
      }
      if (QueryOperations.contains(groupUsers, (Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader"))) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).setValue(issue, (Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader"), getCustomFieldPrototype());
        return true;
      }
      Entity firstUnbanned = QueryOperations.<Entity>getFirst(Sequence.<Entity>fromIterable(groupUsers).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it));
        }
      }));
      if (!(EntityOperations.equals(firstUnbanned, null))) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).setValue(issue, firstUnbanned, getCustomFieldPrototype());
        return true;
      }
      return false;
    }
    // Non-group values, such as a single user, are set by the superclass.
    return super.setIssueValue(issue, filterField, context, me);
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction defaults to ascending.
    ascDirection = ((ascDirection != null ? ascDirection : true));
    // The prototype's id names the issue's link to a User, so issues are ordered by that linked
    // user's login.
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());
    return QueryOperations.<Entity>query(issues, "Issue", new SortByLinkProperty(null, "User", "login", propertyName, ascDirection));
  }

  @Override
  protected boolean supportVisualFiltering() {
    return true;
  }

  @Override
  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity meUser) {
    // Each distinct project with empty-valued issues contributes one empty-value keyword. It is
    // added only when that project has this field and the field is read-accessible.
    Iterable<Entity> emptyValueIssues = userFieldType.filterIssues(issues, getCustomFieldPrototype(), null);
    Iterable<Entity> emptyValueProjects = QueryOperations.<Entity>selectDistinct(emptyValueIssues, "project");
    List<IFieldValue> emptyFields = ListSequence.fromList(new ArrayList<IFieldValue>());
    for (Entity project : Sequence.fromIterable(emptyValueProjects)) {
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, getCustomFieldPrototype());
      if (!(EntityOperations.equals(projectCustomField, null)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isReadAccessible(projectCustomField)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldValue.<Entity>findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), projectCustomField));
      }
    }
    // Drops the empty-valued issues so that only users actually set are collected next.
    issues = QueryOperations.<Entity>exclude(issues, emptyValueIssues);
    Iterable<Entity> nonEmptyUsers = userFieldType.selectValues(issues, getCustomFieldPrototype());
    // If meUser is among the values, it appears once as the "me" keyword and is removed from the
    // other users.
    boolean hasMe = QueryOperations.contains(nonEmptyUsers, meUser);
    Iterable<Entity> otherUsers = nonEmptyUsers;
    Iterable<IFieldValue> me = null;
    if (hasMe) {
      me = Sequence.<IFieldValue>singleton(MyFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees")));
      otherUsers = QueryOperations.<Entity>exclude(nonEmptyUsers, QueryOperations.singleton(meUser));
    }
    // Remaining users are sorted ascending by login before being turned into keywords.
    otherUsers = QueryOperations.<Entity>query(otherUsers, "User", new SortByProperty(null, "login", true));
    Iterable<IFieldValue> otherFields = Sequence.<Entity>fromIterable(otherUsers).<IFieldValue>select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return UserFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), it);
      }
    });
    // Result order: the "me" keyword if present, then empty-value keywords, then the other users.
    return Sequence.<IFieldValue>fromIterable(me).concat(ListSequence.<IFieldValue>fromList(emptyFields)).concat(Sequence.<IFieldValue>fromIterable(otherFields));
  }

  @Override
  public IFieldValue findKeyWord(Object o, DateGrouping grouping) {
    // o must be a User entity; it is cast and looked up in the shared prefix trees.
    return UserFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), DnqUtils.<Entity>cast(o, "User"));
  }
}
