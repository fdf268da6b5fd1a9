/*
 * Wraps a persistence entity so workflow code can read, write and check its fields and call its
 * domain methods by name. Every field operation goes through a property value resolver, looked up
 * from the "valueResolveUtil" bean by entity type and field name; a missing resolver raises
 * LogicException. invoke finds method metadata by name and argument count, unwraps each argument
 * through a typed resolver, appends the entity as the last argument, calls the matching public
 * Java method on the persistent class instance by reflection and wraps the result. Equality and
 * hashing go through the underlying entity.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.charisma.persistence.customfields.meta.YMember;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.charisma.persistence.customfields.meta.YMethodParameter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;
import jetbrains.youtrack.workflow.rest.CustomFieldsAccessControl;
import jetbrains.youtrack.workflow.rest.EntityAccessUtil;

import org.apache.commons.lang.ClassUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityWrapper {
  protected IterableWrapperFactory iterableWrapperFactory;
  /**
   * Set by casting in the constructor, so a wrapped entity that is not a TransientEntity fails
   * with ClassCastException when the wrapper is built.
   */
  private TransientEntity entity;
  // Rendered text overriding EntityWrapper.toString(): the English name, else the localized one.
  String entityStringValue_en;
  String entityStringValue_l10n;

  public EntityWrapper(IterableWrapperFactory iterableWrapperFactory, Entity entity) {
    this.iterableWrapperFactory = iterableWrapperFactory;
    this.entity = (TransientEntity) entity;
  }

  public boolean becomes(String fieldName, Object value) {
    // Needs both a change in the current transaction and a current value equal to the unwrapped
    // argument, so an unchanged field that already holds the value gives false.
    return this.isChanged(fieldName) && equalsNullSafe(this.get(fieldName), this.getPropertyValueResolver(fieldName).unwrap(value));
  }

  public Object added(String fieldName) {
    return this.getPropertyValueResolver(fieldName).getAddedLinks(entity);
  }

  public Object removed(String fieldName) {
    return this.getPropertyValueResolver(fieldName).getRemovedLinks(entity);
  }

  public Object getOldValue(String fieldName) {
    return this.getPropertyValueResolver(fieldName).getOldValue(entity);
  }

  public boolean isChanged(String fieldName) {
    return this.getPropertyValueResolver(fieldName).isChanged(entity);
  }

  public boolean canBeReadBy(String fieldName, Object user) {
    return this.isAccessible(fieldName, user, false);
  }

  public boolean canBeWrittenBy(String fieldName, Object user) {
    return this.isAccessible(fieldName, user, true);
  }

  private boolean isAccessible(String fieldName, Object user, boolean writeAccess) {
    return this.getPropertyValueResolver(fieldName).isAccessible(entity, this.unwrapUser(user), writeAccess);
  }

  private Entity unwrapUser(Object wrappedUser) {
    // The argument is unwrapped with the "User" entity resolver; a null result skips the type
    // check, and an entity of any other type raises IllegalArgumentException.
    Entity user = (Entity) ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getEntityValueResolver(iterableWrapperFactory, "User", false).unwrap(wrappedUser);
    if (!(EntityOperations.equals(user, null)) && !(DnqUtils._instanceOf(user, "User"))) {
      throw new IllegalArgumentException("'user' is an entity of type " + user.getType() + ", should be of type User");
    }
    return DnqUtils.cast(user, "User");
  }

  public boolean isNew() {
    return EntityOperations.isNew(entity);
  }

  public void delete() {
    EntityOperations.remove(entity);
  }

  protected BasePersistentClassImpl getInstance() {
    return DnqUtils.getPersistentClassInstance(entity, null);
  }

  public Object invoke(String methodName) {
    return this.invoke(methodName, null);
  }


  public Object invoke(String methodName, Object... params) {
    // invoke(methodName) passes null here, which counts as zero parameters.
    int paramsCount = (params != null ? params.length : 0);
    // The metadata lookup matches only the entity type, method name and parameter count; types
    // come from the found method's parameter descriptions.
    YMethod yMethod = ((EntityAccessUtil) ServiceLocator.getBean("entityAccessUtil")).findMethod(entity.getType(), methodName, paramsCount);
    if (yMethod == null) {
      throw new UnsupportedOperationException("Can't find method " + entity.getType() + "." + methodName + "() with " + paramsCount + " parameters");
    }
    // One extra slot is needed because the Java implementation takes the entity as a trailing
    // argument: invoke("foo", x) with one declared parameter of resolver type T searches for
    // foo(T, Entity) and calls it with (unwrapped x, entity).
    Class[] paramTypes = new Class[paramsCount + 1];
    Object[] unwrappedParams = new Object[paramsCount + 1];
    for (int i = 0; i < paramsCount; i++) {
      TypedValueResolver valueResolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getTypedValueResolver(iterableWrapperFactory, ((YMethodParameter) ListSequence.fromList(yMethod.getParameters()).getElement(i)).getTypeReference());
      paramTypes[i] = valueResolver.getType();
      unwrappedParams[i] = valueResolver.unwrap(params[i]);
    }
    paramTypes[paramsCount] = Entity.class;
    unwrappedParams[paramsCount] = entity;
    BasePersistentClassImpl instance = getInstance();
    try {
      Method m = getMethod(instance.getClass(), methodName, paramTypes);
      Object invocationResult = m.invoke(instance, unwrappedParams);
      return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getValueResolver(iterableWrapperFactory).wrap(invocationResult);
    } catch (InvocationTargetException e) {
      Throwable target = e.getTargetException();
      if (target instanceof RuntimeException) {
        throw (RuntimeException) target;
      } else {
        throw new RuntimeException(target);
      }
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
  }

  private Method getMethod(Class instance, String methodName, Class[] paramTypes) throws NoSuchMethodException {
    // getMethods covers public methods, inherited ones included; the first method that matches is
    // returned, so which overload wins depends on the order the JVM reports them in.
    for (Method curMethod : instance.getMethods()) {
      if (notEqualsNullSafe(curMethod.getName(), methodName)) {
        continue;
      }
      Class<?>[] curParameters = curMethod.getParameterTypes();
      if (curParameters.length != paramTypes.length) {
        continue;
      }
      boolean ok = true;
      for (int i = 0; i < curParameters.length; i++) {
        // Both sides are boxed, so a declared int parameter accepts a requested Integer type; each
        // declared type must be the same as or a supertype of the requested one.
        if (!(ClassUtils.primitiveToWrapper(curParameters[i]).isAssignableFrom(ClassUtils.primitiveToWrapper(paramTypes[i])))) {
          ok = false;
          break;
        }
      }
      if (ok) {
        return curMethod;
      }
    }

    // The message lists the class name with the requested types, e.g. "Foo(java.lang.String,
    // jetbrains.exodus.entitystore.Entity)".
    StringBuilder builder = new StringBuilder();
    builder.append(instance.getName()).append('(');
    boolean first = true;
    for (Class paramType : paramTypes) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append(paramType.getName());
    }
    builder.append(')');

    throw new NoSuchMethodException(builder.toString());
  }


  public Object get(String fieldName) {
    return this.getPropertyValueResolver(fieldName).get(entity);
  }

  public boolean has(String fieldName) {
    return this.getPropertyValueResolver(fieldName).has(entity);
  }


  public EntityWrapper set(String fieldName, Object value) {
    boolean isReadonly = false;
    if (isReadonly) {
      throw new IllegalArgumentException("Can't set field [" + fieldName + "]");
    }
    // Returns the wrapper itself so calls can be chained, as in w.set("a", x).set("b", y).
    this.getPropertyValueResolver(fieldName).set(entity, value);
    return this;
  }

  @NotNull
  protected PropertyValueResolver getPropertyValueResolver(@NotNull String fieldName) {
    // Same lookup as getPropertyValueResolverNullable, but a missing property is reported with a
    // message naming the entity type and field.
    PropertyValueResolver valueResolver = this.getPropertyValueResolverNullable(fieldName);
    if (valueResolver == null) {
      throw new LogicException(getPropertyNotFoundMessage(fieldName));
    }
    return valueResolver;
  }

  @Nullable
  protected PropertyValueResolver getPropertyValueResolverNullable(@NotNull String fieldName) {
    // Gives null when the entity type has no property of that name; hasProperty relies on this
    // instead of catching LogicException.
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(iterableWrapperFactory, null, entity.getType(), fieldName);
  }

  @NotNull
  protected String getPropertyNotFoundMessage(@NotNull String fieldName) {
    return "Can not resolve property " + entity.getType() + "." + fieldName;
  }

  public Entity getEntity() {
    return entity;
  }

  public Entity getOriginalEntity() {
    // Reads the change description held by the current session's tracker for this entity.
    TransientChangesTracker changesTracker = DnqUtils.getCurrentTransientSession().getTransientChangesTracker();
    TransientEntityChange change = changesTracker.getChangeDescription(this.entity);
    TransientEntity entity = change.getTransientEntity();
    // A new entity has no stored earlier state, so the transient entity itself is returned;
    // otherwise the result is a read-only local copy built from the change description.
    if (entity.isNew()) return entity;
    return DnqUtils.getCurrentTransientSession().newReadonlyLocalCopy(change);
  }

  @Override
  public boolean equals(Object object) {
    // The argument is unwrapped first, so comparing two wrappers ends up comparing their entities.
    object = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getValueResolver(iterableWrapperFactory).unwrap(object);
    if (object instanceof EnumReference) {
      String value = ((EnumReference) object).getValue();
      // Enum references match by text, ignoring case: a reference with value "open" equals a
      // wrapper whose toString gives "Open"; a reference with a null value never matches.
      return value != null && value.equalsIgnoreCase(toString());
    }
    return EntityOperations.equals(entity, object);
  }

  @Override
  public String toString() {
    // With entityStringValue_en null and entityStringValue_l10n "Offen", the result is "Offen";
    // with both null it falls back to the entity's id string.
    return entityStringValue_en != null ? entityStringValue_en : (entityStringValue_l10n != null ? entityStringValue_l10n : entity.toIdString());
  }

  @Override
  public int hashCode() {
    // Hashes the entity, the same object the entity comparison in equals uses.
    return entity.hashCode();
  }

  public boolean hasProperty(String fieldName) {
    return this.getPropertyValueResolverNullable(fieldName) != null;
  }

  public boolean hasMethod(String methodName) {
    YClazz yClazz = ((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYClazz(this.getEntity().getType());
    YMethod yMethod = null;
    // Walks from the entity's class up through its superclasses and stops at the first YMethod; a
    // member of the same name that is not a method does not stop the search.
    for (YClazz cur = yClazz; cur != null; cur = cur.getSuperClass()) {
      yMethod = ((cur.getMember(methodName) instanceof YMethod) ? (YMethod) cur.getMember(methodName) : null);
      if (yMethod != null) {
        break;
      }
    }
    return yMethod != null;
  }

  public Iterable<String> getAccessibleProperties() {
    YClazz yClazz = ((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYClazz(this.getEntity().getType());
    // Filters to YField members and maps them to names; only the entity's own YClazz is asked,
    // with no superclass walk as in hasMethod.
    return ListSequence.fromList(yClazz.getMembers()).where(new IWhereFilter<YMember>() {
      @Override
      public boolean accept(YMember it) {
        return it instanceof YField;
      }
    }).select(new ISelector<YMember, String>() {
      @Override
      public String select(YMember it) {
        return it.getName();
      }
    });
  }

  public Iterable<String> getAccessibleMethods() {
    YClazz yClazz = ((CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYClazz(this.getEntity().getType());
    // Same as getAccessibleProperties but keeps YMethod members.
    return ListSequence.fromList(yClazz.getMembers()).where(new IWhereFilter<YMember>() {
      @Override
      public boolean accept(YMember it) {
        return it instanceof YMethod;
      }
    }).select(new ISelector<YMember, String>() {
      @Override
      public String select(YMember it) {
        return it.getName();
      }
    });
  }

  private static boolean equalsNullSafe(Object left, Object right) {
    // Two nulls are equal; a null and a non-null value are not.
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean notEqualsNullSafe(Object left, Object right) {
    // Exact negation of equalsNullSafe, used in getMethod to skip methods with another name.
    return left != null ? !left.equals(right) : left != right;
  }

}
