/*
 * Persistent-class logic for "UsersBundle" entities, bundles of users built from two source links,
 * "groups" and "individuals". A before-flush trigger rebuilds two derived values from these links:
 * the "aggregatedUsers" link and the "containsAllUsersGroup" flag. The read methods (users,
 * counts, lookup by login, sorting) rely on those derived values. So they show edits to groups or
 * individuals only after the trigger has run. The same rebuild refuses to drop users still used as
 * default values elsewhere. The remaining methods copy, merge or rebind bundles. The class works
 * through one shared instance: run() registers it, and the other methods and the static factory
 * fetch it by entity type.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class UsersBundleImpl extends BundleImpl<Entity> {
  /**
   * Entity type name, used both to register this instance in run() and to create new bundles in
   * the static constructor.
   */
  private static String __ENTITY_TYPE__ = "UsersBundle";
  public static final String BUNDLE_PARAMETER_NAME = "userBundle";
  /**
   * Display names are Callables, so the localizer bean is looked up and the message resolved each
   * time a name is requested.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());
  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() throws Exception {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[0]);
      }
    });
  }

  public UsersBundleImpl() {
    super();
  }

  /**
   * Registers this object as the persistent class instance for "UsersBundle". constructor(String)
   * and the methods that fetch the instance through DnqUtils.getPersistentClassInstance need this
   * to have happened.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    final Entity entity = super._constructor(name, _entityType_);
    return entity;
  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  /**
   * Rebuilds the derived user data only when "groups" or "individuals" changed in this
   * transaction, so unrelated edits skip the rebuild. If a removed user is still referenced as a
   * default, denormalizeUsers throws here and the flush stops.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.hasChanges((TransientEntity) entity, "groups") || EntityOperations.hasChanges((TransientEntity) entity, "individuals")) {
      denormalizeUsers(entity);
    }
  }

  /**
   * Creates a new bundle under the given name and makes its "groups" and "individuals" links match
   * those of the given bundle.
   */
  public Entity createCopy(String name, final Entity entity) {
    final Entity bundleCopy = UsersBundleImpl.constructor(name);
    // The two disjunction checks compare the groups of both bundles in each direction. The copy's
    // links are cleared and refilled only when they differ, and are left alone when they already
    // match.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "groups"))).disjunction(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(bundleCopy, "groups")))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(bundleCopy, "groups"))).disjunction(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "groups"))))))) {
      DirectedAssociationSemantics.clearToMany(bundleCopy, "groups");
      Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "groups"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __addallit__) {
          DirectedAssociationSemantics.createToMany(bundleCopy, "groups", __addallit__);
        }
      });
    }
    // Same compare-then-replace step as for groups, applied to the "individuals" link.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "individuals"))).disjunction(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(bundleCopy, "individuals")))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(bundleCopy, "individuals"))).disjunction(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "individuals"))))))) {
      DirectedAssociationSemantics.clearToMany(bundleCopy, "individuals");
      Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "individuals"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __addallit__) {
          DirectedAssociationSemantics.createToMany(bundleCopy, "individuals", __addallit__);
        }
      });
    }
    return bundleCopy;
  }

  /**
   * Users of the bundle. When the flag says the bundle includes the all-users group, every user is
   * returned; otherwise the stored "aggregatedUsers" link is used. Both values are kept by
   * denormalizeUsers.
   */
  public Iterable<Entity> getUsers(Entity entity) {
    return (((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null)) ? UserImpl.all() : AssociationSemantics.getToMany(entity, "aggregatedUsers"));
  }

  /**
   * Puts the current user first and sorts the rest by fullName ascending. For example, a bundle of
   * Bob and Alice viewed by Carol, also a member, gives Carol, Alice, Bob.
   */
  public Iterable<Entity> getSortedUsers(boolean includeBanned, Entity entity) {
    Iterable<Entity> users = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity);
    if (!(includeBanned)) {
      UserImpl.filterBanned(users, false);
    }
    // A bundle that does not include all users and lacks the current user is simply sorted. An
    // all-users bundle always takes the current-user-first branch without a membership check.
    if (!(((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null))) && !(QueryOperations.contains(users, CurrentUserResidence.getResident()))) {
      return QueryOperations.query(users, "User", new SortByProperty(null, "fullName", true));
    }
    Iterable<Entity> currentUser = QueryOperations.singleton(CurrentUserResidence.getResident());
    return QueryOperations.concat(currentUser, QueryOperations.query(QueryOperations.exclude(users, currentUser), "User", new SortByProperty(null, "fullName", true)));
  }

  /**
   * Builds the REST path admin/customfield/userBundle/<bundle name>, with no query parameters.
   */
  public UrlUtil.Url getRestUrl(final Entity entity) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "userBundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  /**
   * Judges emptiness by the source links, not by the derived users. A bundle whose only group has
   * no members therefore still counts as non-empty.
   */
  public boolean isEmpty(Entity entity) {
    return QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "groups")) && QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "individuals"));
  }

  /**
   * Counts the same set that getUsers returns: the size of all users, or the size of the
   * "aggregatedUsers" link.
   */
  public long getElementsCount(Entity entity) {
    return (((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null)) ? QueryOperations.getSize(UserImpl.all()) : AssociationSemantics.getToManySize(entity, "aggregatedUsers"));
  }

  /**
   * Rebuilds the derived data from the source links. If any linked group is flagged allUsersGroup,
   * the explicit user list is dropped and only the flag is set. Otherwise the flag is cleared and
   * "aggregatedUsers" is brought in line with the target set.
   */
  public void denormalizeUsers(final Entity entity) {
    if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "groups"), "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE))))) {
      DirectedAssociationSemantics.clearToMany(entity, "aggregatedUsers");
      PrimitiveAssociationSemantics.set(entity, "containsAllUsersGroup", Boolean.valueOf(true), Boolean.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "containsAllUsersGroup", Boolean.valueOf(false), Boolean.class);
      // Target set: the individuals plus the distinct members of every group, leaving out entities
      // removed in this transaction so they are not linked again.
      final Set<Entity> updated = SetSequence.fromSetWithValues(new HashSet<Entity>(), (Iterable<Entity>) Sequence.fromIterable(((Iterable<Entity>) QueryOperations.union(AssociationSemantics.getToMany(entity, "individuals"), QueryOperations.selectManyDistinct(AssociationSemantics.getToMany(entity, "groups"), "users")))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.isRemoved(it));
        }
      }));
      // Users linked now but no longer reachable through individuals or groups; these are the ones
      // about to be dropped.
      final Iterable<Entity> removedUsers = QueryOperations.exclude(AssociationSemantics.getToMany(entity, "aggregatedUsers"), updated);
      if (!(QueryOperations.isEmpty(removedUsers))) {
        // Before dropping anyone, looks for the first project custom field bound to this bundle
        // whose defaultUsers include a dropped user.
        Entity field = QueryOperations.getFirst(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", entity)))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.query(AssociationSemantics.getToMany(it, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), removedUsers)));
          }
        }));
        if (!EntityOperations.equals(field, null)) {
          // The message names the field's prototype and the project's short name. The field entity
          // is attached to the exception only when it is not itself removed.
          throw (EntityOperations.isRemoved(field) ? new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}_in_project_{1}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "shortName", String.class, null))))) : new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}_in_project_{1}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "shortName", String.class, null))), (TransientEntity) field)));
        }
        // Same check for "UserCustomFieldDefaults" entities bound to this bundle, matched against
        // their defaultValues. The message names only the prototype.
        Entity defaults = QueryOperations.getFirst(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "UserCustomFieldDefaults", new LinkEqual("bundle", entity)))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.query(AssociationSemantics.getToMany(it, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), removedUsers)));
          }
        }));
        if (!EntityOperations.equals(defaults, null)) {
          throw (EntityOperations.isRemoved(defaults) ? new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null))))) : new ConstraintsValidationException(new UserConstraintValidationException((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null))), (TransientEntity) defaults)));
        }
      }
      // Drops stale links first, so the following exclude compares against the reduced link set.
      Sequence.fromIterable(removedUsers).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __removeit__) {
          DirectedAssociationSemantics.removeToMany(entity, "aggregatedUsers", __removeit__);
        }
      });
      // Adds only users not yet linked, so existing links stay untouched. For example, linked {A,
      // B} and target {B, C} remove A and add C.
      Sequence.fromIterable(QueryOperations.exclude(updated, AssociationSemantics.getToMany(entity, "aggregatedUsers"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __addallit__) {
          DirectedAssociationSemantics.createToMany(entity, "aggregatedUsers", __addallit__);
        }
      });
    }
  }

  /**
   * The name is matched against the user's login, not the full name, and only within the bundle's
   * users.
   */
  public Entity findElementByName(String name, Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity), "User", new PropertyEqual("login", name)));
  }

  /**
   * Presents each user by login, with "<no user>" when the login is missing. Duplicate strings are
   * collapsed.
   */
  public Iterable<String> getValuePresentations(Entity entity) {
    return Sequence.fromIterable(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity)).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
      }
    }).distinct();
  }

  /**
   * Reads the flag directly. For all-users bundles it asks UserImpl.findUser; otherwise it
   * searches the "aggregatedUsers" link by login.
   */
  public Entity findUserByLogin(String login, Entity entity) {
    if (((Boolean) PrimitiveAssociationSemantics.get(entity, "containsAllUsersGroup", Boolean.class, null))) {
      return UserImpl.findUser(login);
    }
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "aggregatedUsers"), "User", new PropertyEqual("login", login)));
  }

  /**
   * Rebinds to the copy only those project custom fields that belong to the given project and use
   * this bundle. Fields of other projects keep the original.
   */
  public void replaceWithCopy(Entity project, final Entity bundleCopy, Entity entity) {
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "UserProjectCustomField", new And(new LinkEqual("project", project), new LinkEqual("bundle", entity))))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "bundle", DnqUtils.cast(bundleCopy, "UsersBundle"));
      }
    });
  }

  /**
   * Adds the source bundle's groups and individuals to this bundle without clearing what is
   * already there. A source that is not a UsersBundle leaves this bundle unchanged.
   */
  public void copyValuesFrom(Entity fromBundle, final Entity entity) {
    if (DnqUtils._instanceOf(fromBundle, "UsersBundle")) {
      Entity bundle = DnqUtils.cast(fromBundle, "UsersBundle");
      Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(bundle, "groups"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __addallit__) {
          DirectedAssociationSemantics.createToMany(entity, "groups", __addallit__);
        }
      });
      Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(bundle, "individuals"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __addallit__) {
          DirectedAssociationSemantics.createToMany(entity, "individuals", __addallit__);
        }
      });
    }
  }

  public String getEditor(Entity entity) {
    return "UserBundleContent";
  }

  public Iterable<Entity> getUsagesInProjectFields(final Entity entity) {
    return QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", entity));
  }

  public Iterable<Entity> getDefaultsUsages(final Entity entity) {
    return QueryOperations.query(null, "UserCustomFieldDefaults", new LinkEqual("bundle", entity));
  }

  /**
   * Adds this bundle's individuals and groups to the target bundle. It then calls every registered
   * merge handler with (this bundle, target) and finally deletes this bundle. The handlers run
   * before the delete, so they can still reach the source.
   */
  public Entity mergeTo(Entity bundle, final Entity entity) {
    final Entity to = DnqUtils.cast(bundle, "UsersBundle");
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "individuals"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity __addallit__) {
        DirectedAssociationSemantics.createToMany(to, "individuals", __addallit__);
      }
    });
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "groups"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity __addallit__) {
        DirectedAssociationSemantics.createToMany(to, "groups", __addallit__);
      }
    });
    ListSequence.fromList(((MergeUserBundleHandlers) ServiceLocator.getBean("mergeUserBundleHandlers")).getHandlers()).visitAll(new IVisitor<MergeUserBundleHandler>() {
      public void visit(MergeUserBundleHandler it) {
        it.handleBundleMerge(entity, to);
      }
    });
    EntityOperations.remove(entity);
    return to;
  }

  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  /**
   * Uses a rough count of the bundle's users with a threshold of 100. For example, a rough count
   * of 150 turns lazy loading on, and 100 or fewer keeps it off.
   */
  public boolean isLazyLoadElementsForDraft(Entity entity) {
    long rawCount = QueryOperations.roughCount(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity));
    return rawCount > 100;
  }

  /**
   * Static factory that goes through the registered instance. run() must already have registered
   * it, or the lookup has nothing to construct with.
   */
  public static Entity constructor(String name) {
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Collects the project custom fields whose bundle can offer this user. These are bundles that
   * include all users, or whose "aggregatedUsers" link contains the user. The results start from
   * an empty typed query, and each matching bundle's fields are added by union.
   */
  public static Iterable<Entity> getProjectCustomFieldsUsingValue(final Entity user) {
    Iterable<Entity> result = QueryOperations.<Entity>empty("UserProjectCustomField");
    for (final Entity bundle : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "UsersBundle", new Or(new PropertyEqual("containsAllUsersGroup", Boolean.TRUE), new LinkEqual("aggregatedUsers", user)))))) {
      result = QueryOperations.union(result, QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", bundle)));
    }
    return result;
  }
}
