/*
 * Base persistent behavior for the Bundle entity type. It registers itself through run, builds
 * entities through static constructors, checks the name before flush, and decides access from the
 * projects that use the bundle. Most other methods throw NullPointerException for a null entity
 * and UnsupportedOperationException otherwise, so the classes registered for concrete bundle types
 * must override them. getUsages, isEditable and isReadAccessible call through the instance
 * registered for the entity, which is how those overrides are reached. Editing needs
 * UPDATE_PROJECT on every using project. Reading needs a write-accessible project field, or
 * UPDATE_PROJECT or ADMIN_APP when the bundle is unused.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@SuppressWarnings("UnusedDeclaration")
public class BundleImpl<F extends Entity> extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Bundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity __result__ = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(__result__, "name", name, String.class);
    return __result__;
  }

  protected Entity _constructor(String _entityType_) {
    Entity __result__ = super._constructor(_entityType_);

    return __result__;
  }
  public static final long MIN_ELEMENTS_TO_ENABLE_LAZY_LOAD = 100;
  /**
   * Maps each property name to a Callable that asks the localizer for its display name each time
   * it is called.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());

  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new java.util.concurrent.Callable<String>() {
      public String call() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[0]);
      }
    });

  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Flush fails if the name contains characters that Constraints forbids; the localized field
    // label is passed in for the message.
    Constraints.assertNoForbiddenPathChars(entity, "name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name", new Object[0]));
  }

  public Iterable<Entity> getUsages(Entity entity) {
    // Takes the project field usages from the registered instance and keeps each distinct project
    // once, even when several fields of one project use the bundle.
    return QueryOperations.selectDistinct(((BundleImpl) DnqUtils.getPersistentClassInstance(entity, "Bundle")).getUsagesInProjectFields(entity), "project");
  }

  public Iterable<Entity> getUsagesInProjectFields(Entity entity) {
    // Same pattern as the other overridable methods: a null entity gets a NullPointerException,
    // and any other entity gets UnsupportedOperationException.
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public Iterable<Entity> getDefaultsUsages(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public boolean isEditable(Entity entity) {
    // Checks edit rights for the current user.
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(entity, "Bundle")).isEditable(CurrentUserResidence.getResident(), entity);
  }

  public boolean isEditable(Entity user, Entity entity) {
    // The user's projects with UPDATE_PROJECT (false is passed as the hidden flag) must contain
    // every project that uses the bundle. A bundle with no usages compares against an empty list,
    // so containsAll returns true.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjectsWithHidden(Permission.UPDATE_PROJECT, false, user).containsAll(Sequence.fromIterable(getUsages(entity)).toListSequence());
  }

  /**
   * READ is read access; any other operation needs edit access.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    // Maps the operation entity to an Operation first; the current user is used on the edit
    // branch.
    return (OperationImpl.toOperation(operation) == Operation.READ ? isReadAccessible(entity) : isEditable(CurrentUserResidence.getResident(), entity));
  }

  public boolean isReadAccessible(Entity entity) {
    Iterable<Entity> projectFieldUsages = ((BundleImpl) DnqUtils.getPersistentClassInstance(entity, "Bundle")).getUsagesInProjectFields(entity);

    // A bundle that no project field uses can be read only by users with UPDATE_PROJECT or
    // ADMIN_APP.
    if (QueryOperations.isEmpty(projectFieldUsages)) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
    }

    // Otherwise it is readable if at least one using project field reports write access.
    return !QueryOperations.isEmpty(Sequence.fromIterable(projectFieldUsages).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isWriteAccessible(it);
      }
    }));
  }

  public boolean isEmpty(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public long getElementsCount(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public Entity createCopy(String name, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public void replaceWithCopy(Entity project, Entity bundleCopy, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public void copyValuesFrom(Entity fromBundle, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public String getBundleParameterName(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public UrlUtil.Url getRestUrl(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * No editor by default; unlike the overridable methods, this returns null and does not throw.
   */
  public String getEditor(Entity entity) {
    return null;
  }

  public Iterable<String> getValuePresentations(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public F findElementByName(String name, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public boolean isLazyLoadElementsForDraft(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public Entity mergeTo(Entity to, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Creates a named Bundle through the instance registered by run.
   */
  public static Entity constructor(String name) {
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Creates a Bundle without setting a name.
   */
  public static Entity constructor() {
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
