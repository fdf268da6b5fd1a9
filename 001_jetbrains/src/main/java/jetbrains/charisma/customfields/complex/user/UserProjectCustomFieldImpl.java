/*
 * Implements a project-level custom field whose values are users taken from a users bundle. Before
 * each flush it checks that a bundle is set and that every default user belongs to it. It parses
 * values from logins and renders them as "Full Name (login)". It decides how an issue's value is
 * carried over when the issue changes project or the field switches to another bundle. Default
 * users keep their order through an integer counter on the field and an order property on each
 * user, stepped by 256. moveToBundle rewrites every issue of the project in pages of 100 while
 * rule processing and issue updates are suspended.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Holds no per-entity state: each method receives the field entity as its last argument and reads
 * or writes its links ("bundle", "defaultUsers", "prototype") through the association helpers.
 */
public class UserProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  /**
   * Type key under which run registers this object and under which constructor looks it up again.
   */
  private static String __ENTITY_TYPE__ = "UserProjectCustomField";
  private static final String BUNDLE_PARAM = "bundle";

  /**
   * Registers this object as the persistent-class instance for the type, so
   * getPersistentClassInstance with this type returns it; the static constructor depends on this
   * having run.
   */
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    Entity entity = super._constructor(project, prototype, _entityType_);
    return entity;
  }

  /**
   * Validation order matters: the superclass trigger runs first, then the missing-bundle check,
   * then the check that every default user is in the bundle, and only then
   * processDefaultValuesChange.
   */
  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
      // A removed entity gets an exception with no entity attached; otherwise the entity is
      // attached as a TransientEntity. The same two-way choice is repeated for every error this
      // class throws.
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(localizer.localizedMsg("UserProjectCustomField.No_bundle_for_project_field_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(localizer.localizedMsg("UserProjectCustomField.No_bundle_for_project_field_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)}), (TransientEntity) entity));
    }

    // wrongValues holds the default users that are not in the bundle; for example, defaults
    // {alice, bob} with bundle users {alice} leave {bob}, and the error message lists "bob".
    Iterable<Entity> wrongValues;
    // A bundle that is already stored is asked for its users directly through
    // UsersBundle.getUsers.
    if (!EntityOperations.isNew(AssociationSemantics.getToOne(entity, "bundle"))) {
      wrongValues = QueryOperations.exclude(AssociationSemantics.getToMany(entity, "defaultUsers"), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(entity, "bundle")));
    } else {
      // a new bundle cannot be queried yet, so its users are collected from individuals and groups
      wrongValues = QueryOperations.exclude(AssociationSemantics.getToMany(entity, "defaultUsers"), QueryOperations.concat(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "individuals"), Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "groups")).translate(new ITranslator2<Entity, Entity>() {
        public Iterable<Entity> translate(Entity it) {
          return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it);
        }
      })));
    }
    if (!(QueryOperations.isEmpty(wrongValues))) {
      // Logins are joined with ", "; a user with no login is shown as "<no user>".
      final String values = IterableUtils.join(Sequence.fromIterable(wrongValues).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
        }
      }), ", ");
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(localizer.localizedMsg("UserProjectCustomField.Wrong_default_values_for_field_{0}_Bundle_{1}_doesn_t_contain_users_{2}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), values}))) : new ConstraintsValidationException(new UserConstraintValidationException(localizer.localizedMsg("UserProjectCustomField.Wrong_default_values_for_field_{0}_Bundle_{1}_doesn_t_contain_users_{2}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), values}), (TransientEntity) entity));
    }
    // Reached only when both checks pass, so default-value processing never sees an invalid
    // bundle.
    processDefaultValuesChange(entity);
  }

  /**
   * Empties defaultUsers and resets the order counter to 0, so the next user added gets order 256.
   * The anonymous function runs at once and its return value is discarded.
   */
  @Override
  protected void clearDefaults(final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultUsers");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(0), Integer.class);
      }
    }.invoke();
  }

  /**
   * Resolves a login within this field's bundle. If no user matches, text equal to nullValueText,
   * ignoring case, yields null (for example, nullValueText "Unassigned" and input "unassigned").
   * Any other unknown login throws a validation exception.
   */
  @Override
  public Object createValueFromString(final String value, final Entity entity) {
    final Entity user = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).findUserByLogin(value, AssociationSemantics.getToOne(entity, "bundle"));
    if (EntityOperations.equals(user, null)) {
      if (((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null)).equalsIgnoreCase(value)) {
        return null;
      }
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(localizer.localizedMsg("UserProjectCustomField.Can_t_create_value_from_string_{0}_for_field_{1}", new Object[]{value, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(localizer.localizedMsg("UserProjectCustomField.Can_t_create_value_from_string_{0}_for_field_{1}", new Object[]{value, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)}), (TransientEntity) entity));
    }
    return user;
  }

  /**
   * Never throws: returns true when the superclass accepts the string or the bundle has a user
   * with that login.
   */
  @Override
  public boolean canCreateValueFromString(final String value, final Entity entity) {
    return (UserProjectCustomFieldImpl.super.canCreateValueFromString(value, entity) || !EntityOperations.equals(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).findUserByLogin(value, AssociationSemantics.getToOne(entity, "bundle")), null)) ? true : false;
  }

  /**
   * The identity select only widens the element type from Entity to Object so that it matches the
   * overridden signature.
   */
  @Override
  public Iterable<Object> getDefaultValues(final Entity entity) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(entity, "defaultUsers")).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }
    });
  }

  /**
   * Replaces the defaults: clears them and resets the counter, then appends each user in iteration
   * order.
   */
  public void setDefaultValues(final Iterable<Entity> users, final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultUsers");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(0), Integer.class);
      }
    }.invoke();
    Sequence.fromIterable(users).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            final Entity defaultUser = __addallit__;
            DirectedAssociationSemantics.createToMany(entity, "defaultUsers", defaultUser);
            // Each append raises the field's counter by 256 and stores the new counter as that
            // user's element order, so three users get 256, 512 and 768, in the order they were
            // given.
            return PrimitiveAssociationSemantics.set(defaultUser, "_int_element_order_UserProjectCustomField_defaultUsers", PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  @Override
  public String getFullValuePresentation(final Entity issue, final Entity entity) {
    // Values are read through the prototype for this issue, and each one is cast to a user.
    Iterable<Object> values = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"));

    StringBuilder builder = new StringBuilder();
    // isFirst stays true only when the loop never runs, so it also serves as the empty check at
    // the return.
    boolean isFirst = true;
    for (Object element : Sequence.fromIterable(values)) {
      Entity u = DnqUtils.cast(element, "User");

      if (!isFirst) {
        builder.append(", ");
      }
      isFirst = false;
      // A user whose fullName is null or empty is shown by login alone. For example, Jane Doe with
      // login jdoe followed by bob with no full name gives "Jane Doe (jdoe), bob".
      if (isEmpty_d1610d_a0d0d0i((String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null))) {
        builder.append((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"));
      } else {
        builder.append((String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)).append(" (").append((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")).append(")");
      }
    }
    // With no values the field's nullValueText is returned instead of an empty string.
    return (isFirst ? (String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null) : builder.toString());
  }

  @Override
  public Entity getBundle(final Entity entity) {
    return AssociationSemantics.getToOne(entity, "bundle");
  }

  /**
   * A field that can be empty can always move. Otherwise at least one current default user must be
   * in the target bundle, so defaults {alice} and a bundle without alice give false.
   */
  public boolean canMoveToBundle(final Entity bundle, final Entity entity) {
    return ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null) ? true : !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle)))));
  }

  /**
   * Looks for the first field of the target project that shares this field's prototype. The value
   * can be kept as it is only if the superclass allows it, such a field exists and it uses the
   * same bundle.
   */
  @Override
  protected boolean canMoveValue(Entity project, Entity entity) {
    if (!(UserProjectCustomFieldImpl.super.canMoveValue(project, entity))) {
      return (false);
    }
    Entity thatField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "UserProjectCustomField");
    return !(EntityOperations.equals(thatField, null)) && EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), AssociationSemantics.getToOne(thatField, "bundle"));
  }

  /**
   * Does nothing when canMoveValue holds, because the value stays valid as it is. Otherwise the
   * value is mapped onto the target project's field, or cleared if that project has no field with
   * this prototype.
   */
  @Override
  public void moveValue(Entity issue, Entity project, Entity entity) {
    if (!(((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(entity, "UserProjectCustomField")).canMoveValue(project, entity))) {
      Entity newField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "UserProjectCustomField");
      if (!(EntityOperations.equals(newField, null))) {
        final Iterable<Entity> assignees = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, Entity>() {
          public Entity select(Object it) {
            return DnqUtils.cast(it, "User");
          }
        });
        // Keeps only the current assignees that belong to the new field's bundle.
        final Iterable<Object> commonAssignees = Sequence.fromIterable(QueryOperations.intersect(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(newField, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(newField, "bundle")), assignees)).select(new ISelector<Entity, Object>() {
          public Object select(Entity it) {
            return it;
          }
        });
        // The canBeEmpty flag and the fallback defaults come from newField, not from this field.
        if ((Boolean) PrimitiveAssociationSemantics.get(newField, "canBeEmpty", Boolean.class, null) || Sequence.fromIterable(commonAssignees).isNotEmpty()) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(newField, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(commonAssignees).toListSequence(), AssociationSemantics.getToOne(newField, "prototype"));
        } else {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(newField, "prototype"), "CustomFieldPrototype")).setValues(issue, ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newField, "UserProjectCustomField")).getDefaultValues(newField), AssociationSemantics.getToOne(newField, "prototype"));
        }
      } else {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.emptyList()), AssociationSemantics.getToOne(entity, "prototype"));
      }
    }
  }

  /**
   * Switches the field to newBundle and rewrites the stored value of every issue in the project.
   * The rule engine ignore flag, the silent event marker and the two IssueImpl switches are set
   * first and undone in the finally block even if an exception occurs.
   */
  public void moveToBundle(final Entity newBundle, final Entity entity) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
      IssueImpl.setDuplicatesProcessingEnabled(false);
      IssueImpl.setUpdateEnabled(false);
      DirectedAssociationSemantics.setToOne(entity, "bundle", newBundle);
      // Trims the defaults to users of the new bundle, keeping their existing order.
      // setDefaultValues then renumbers them, so alice 256, bob 512, carol 768 with bob removed
      // become alice 256, carol 512.
      setDefaultValues(Sequence.fromIterable(QueryOperations.intersect(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "UsersBundle")).getUsers(newBundle))).toListSequence(), entity);
      // Flushes the new bundle and trimmed defaults before the issues are paged through.
      DnqUtils.getCurrentTransientSession().flush();
      boolean goon = true;
      int processed = 0;
      // issues are processed in pages of 100, flushing after each page
      while (goon) {
        goon = false;
        // skip(processed) with a take of processed + 100 - processed, which is always 100, pages
        // through the issues. With 250 issues the pages hold 100, 100, 50 and then 0, and the
        // empty page stops the loop.
        Iterable<Entity> unprocessed = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues"), processed), processed + 100 - processed)).toListSequence();
        for (Entity issue : Sequence.fromIterable(unprocessed)) {
          Iterable<Object> newValues = Sequence.fromIterable(QueryOperations.intersect(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, Entity>() {
            public Entity select(Object it) {
              return DnqUtils.cast(it, "User");
            }
          }), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "UsersBundle")).getUsers(newBundle))).select(new ISelector<Entity, Object>() {
            public Object select(Entity it) {
              return it;
            }
          });
          // Uses this field's own canBeEmpty flag and its defaults, which were already trimmed to
          // the new bundle above.
          if ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null) || Sequence.fromIterable(newValues).isNotEmpty()) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, newValues, AssociationSemantics.getToOne(entity, "prototype"));
          } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, getDefaultValues(entity), AssociationSemantics.getToOne(entity, "prototype"));
          }
          goon = true;
          processed++;
        }
        DnqUtils.getCurrentTransientSession().flush();
      }
    } finally {
      // Settings are restored in the reverse of the order in which they were changed.
      IssueImpl.setUpdateEnabled(true);
      IssueImpl.setDuplicatesProcessingEnabled(true);
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * The bundle name is matched against every UsersBundle, and the first match is taken. An unknown
   * name throws. A missing parameter is accepted only when the field already has a bundle.
   */
  @Override
  public void setAdditionalParameters(final Map<String, String> params, final Entity entity) {
    String bundleName = (String) MapSequence.fromMap(params).get(BUNDLE_PARAM);
    if (bundleName != null) {
      Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "UsersBundle", new PropertyEqual("name", bundleName)));
      if (EntityOperations.equals(bundle, null)) {
        throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]", (TransientEntity) entity));
      }
      DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required")) : new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required", (TransientEntity) entity));
    }
  }

  @Override
  public Map<String, String> getAdditionalParameters(final Entity entity) {
    // Counterpart of setAdditionalParameters: the map's single key "bundle" maps to the current
    // bundle's name.
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{BUNDLE_PARAM}).withValues(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)});
  }

  @Override
  public Entity clone(final Entity prototype, final Entity entity) {
    // The copy points at the same bundle entity and does not duplicate it.
    final Entity newField = DnqUtils.cast(UserProjectCustomFieldImpl.super.clone(prototype, entity), "UserProjectCustomField");
    DirectedAssociationSemantics.setToOne(newField, "bundle", AssociationSemantics.getToOne(entity, "bundle"));
    // Defaults are copied in the source's element order. The copy's counter grows by 256 per user,
    // starting from whatever value it holds after super.clone.
    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            final Entity defaultUser = __addallit__;
            DirectedAssociationSemantics.createToMany(newField, "defaultUsers", defaultUser);
            return PrimitiveAssociationSemantics.set(defaultUser, "_int_element_order_UserProjectCustomField_defaultUsers", PrimitiveAssociationSemantics.set(newField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(newField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
    return newField;
  }

  @Override
  protected boolean shouldSetDefaultValuesForDrafts(Entity entity) {
    // Draft defaults are applied for a field that is new or whose defaultUsers changed within the
    // current session.
    return EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "defaultUsers");
  }

  public static Entity constructor(Entity project, Entity prototype) {
    // Static factory that relies on run having registered the instance under __ENTITY_TYPE__.
    return ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

  /**
   * When no field in source uses a bundle flagged containsAllUsersGroup, returns the distinct
   * aggregatedUsers of the fields' distinct bundles. Otherwise it returns null, which callers must
   * handle.
   */
  public static Iterable<Entity> selectAllUsers(Iterable<Entity> source) {
    if (QueryOperations.isEmpty(QueryOperations.query(source, "UserProjectCustomField", new LinksEqualDecorator("bundle", new PropertyEqual("containsAllUsersGroup", Boolean.TRUE), "UsersBundle")))) {
      return QueryOperations.selectManyDistinct(QueryOperations.selectDistinct(source, "bundle"), "aggregatedUsers");
    }
    return null;
  }

  /**
   * True for null or a zero-length string. It is used to decide whether a user's fullName is
   * shown.
   */
  public static boolean isEmpty_d1610d_a0d0d0i(String str) {
    return str == null || str.length() == 0;
  }
}
