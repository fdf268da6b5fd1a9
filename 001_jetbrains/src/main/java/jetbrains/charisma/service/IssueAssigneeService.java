/*
 * Static helpers that read and change an issue's assignees and a project's assignable users, all
 * through the project field supplied by the issueAssignee bean. Each method resolves that field
 * for a project. The methods only act when the field is a UserProjectCustomField: they either read
 * or write issue values through the field's prototype, or work on the field's bundle and its
 * groups, individuals and users links. When the field is missing or of another type, getAssignee
 * returns null, the other readers return an empty User or UserGroup query, and the writers do
 * nothing.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueAssigneeService {
  public static Entity getAssignee(final Entity _this) {
    // Passes false so that reading never creates the project field. The first value held by the
    // prototype is cast to User.
    Entity field = ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    if (DnqUtils._instanceOf(field, "UserProjectCustomField")) {
      return DnqUtils.<Entity>cast(Sequence.<Object>fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(_this, AssociationSemantics.<Entity>getToOne(field, "prototype"))).first(), "User");
    }
    return null;
  }

  public static void setAssignee(final Entity _this, final Entity u) {
    // Unlike getAssignee, passes true, so the project field may be created. The assignee values
    // are replaced by a one-element sequence holding u.
    Entity field = ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.<Entity>getToOne(_this, "project"), true);
    if (DnqUtils._instanceOf(field, "UserProjectCustomField")) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(_this, Sequence.<Entity>singleton(u), AssociationSemantics.<Entity>getToOne(field, "prototype"));
    }
  }

  /**
   * The users who may be assigned issues of the project: the users of its assignee field's
   * bundle. Empty when the project has no user-typed assignee field.
   */
  public static Iterable<Entity> getAssignees(final Entity project) {
    Entity field = getAssigneeField(project);
    // Checks both the field and its bundle link for null before the bundle instance is resolved.
    if (EntityOperations.equals(field, null) || EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), null)) {
      return QueryOperations.<Entity>empty("User");
    }
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(field, "bundle"));
  }

  public static Iterable<Entity> getIssueAssignees(final Entity _this) {
    Entity field = getAssigneeField(AssociationSemantics.<Entity>getToOne(_this, "project"));
    if (EntityOperations.equals(field, null)) {
      return QueryOperations.<Entity>empty("User");
    }
    // Reads every assignee value of the issue, not just the first one as getAssignee does. Each
    // value is cast to User lazily by the selector below.
    Iterable<Object> assinees = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(_this, AssociationSemantics.<Entity>getToOne(field, "prototype"));
    return Sequence.<Object>fromIterable(assinees).<Entity>select(new ISelector<Object, Entity>() {
      public Entity select(final Object it) {
        return DnqUtils.<Entity>cast(it, "User");
      }
    });
  }

  /**
   * Here _this is a project, not an issue. The group is added to the "groups" link of the assignee
   * field's bundle.
   */
  public static void addAssigneeGroup(final Entity _this, final Entity group) {
    Entity assigneeField = getAssigneeField(_this);
    if (!(EntityOperations.equals(assigneeField, null))) {
      DirectedAssociationSemantics.<Entity, Entity>createToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "groups", group);
    }
  }

  /**
   * Here _this is a project. The user is added to the bundle's "individuals" link, alongside any
   * groups.
   */
  public static void addIndividualAssignee(final Entity _this, final Entity user) {
    Entity assigneeField = getAssigneeField(_this);
    if (!(EntityOperations.equals(assigneeField, null))) {
      DirectedAssociationSemantics.<Entity, Entity>createToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "individuals", user);
    }
  }

  public static Entity getAssigneeField(final Entity _this) {
    Entity field = ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(_this, false);
    // Returns null for a missing field or a field that is not user-typed. Every caller treats that
    // null as the "no user assignee field" signal.
    return (DnqUtils._instanceOf(field, "UserProjectCustomField") ? DnqUtils.<Entity>cast(field, "UserProjectCustomField") : null);
  }

  public static Iterable<Entity> getAssigneeGroups(final Entity _this) {
    Entity assigneeField = getAssigneeField(_this);
    if (EntityOperations.equals(assigneeField, null)) {
      return QueryOperations.<Entity>empty("UserGroup");
    }
    // Returns the bundle's "groups" link directly, not the users expanded from those groups.
    return AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "groups");
  }

  public static Iterable<Entity> getIndividualAssignees(final Entity _this) {
    Entity assigneeField = getAssigneeField(_this);
    if (EntityOperations.equals(assigneeField, null)) {
      return QueryOperations.<Entity>empty("User");
    }
    return AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "individuals");
  }

  public static Iterable<Entity> getSortedAssignees(final Entity _this) {
    // The variable holds the assignee field itself; its "bundle" link is the UsersBundle that is
    // queried below.
    Entity bundle = getAssigneeField(_this);
    if (EntityOperations.equals(bundle, null)) {
      return QueryOperations.<Entity>empty("User");
    }
    // Asks the bundle for its users through getSortedUsers, passing false as the flag.
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(bundle, "bundle"), "UsersBundle")).getSortedUsers(false, AssociationSemantics.<Entity>getToOne(bundle, "bundle"));
  }

  public static Iterable<Entity> getUnsortedAssignees(final Entity _this) {
    Entity bundle = getAssigneeField(_this);
    if (EntityOperations.equals(bundle, null)) {
      return QueryOperations.<Entity>empty("User");
    }
    // Same lookup as getSortedAssignees, but calls getUsers, so no sorting is requested.
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(bundle, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.<Entity>getToOne(bundle, "bundle"));
  }
}
