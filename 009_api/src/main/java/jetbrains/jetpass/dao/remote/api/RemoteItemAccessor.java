/*
 * Builds proxy objects that implement an item interface on top of a DTO instance, so fields can be
 * filled in one at a time. init() scans the interface for getter-style methods, gives each a field
 * index, finds the matching DTO setter, and attaches a value wrapper to getters that return IdItem
 * types or Iterables of them, unless their field is excluded. newRemoteItemData then pairs a fresh
 * DTO and handler with a proxy, and setFieldValue copies one field from another DTO into that
 * handler by index. init() must run before any other method, since the constructors, maps and
 * store stay null until then.
 */
package jetbrains.jetpass.dao.remote.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.jetpass.api.IdItem;

public class RemoteItemAccessor<I extends IdItem, J extends I> {

  private Class<I> itemInterface;
  private Class<J> dtoType;
  private RemoteItemStoreContainer storeContainer;
  private RemoteItemStore<I, J> dataStore;
  private Constructor<I> proxyConstructor;
  private Constructor<J> dtoConstructor;

  /**
   * Names of fields whose getters get no value wrapper, even when they return an IdItem type.
   */
  private Set<String> fieldWrapExclutions;
  /**
   * Indexes follow the order of itemInterface.getMethods(), which is not fixed, so an index only
   * has meaning inside this accessor.
   */
  private Map<Method, Integer> getter2fieldIndex;
  private Map<Method, String> getter2fieldName;
  private Map<Method, RemoteValueWrapper> getter2wrapper;
  private Map<String, Method> fieldName2getter;
  private Map<String, Method> fieldName2setter;

  /**
   * The varargs array can be null when null is passed explicitly; duplicate names collapse in the
   * set.
   */
  public RemoteItemAccessor(Class<I> itemInterface, Class<J> dtoType, RemoteItemStoreContainer storeContainer, String... fieldWrapExclusions) {
    this.itemInterface = itemInterface;
    this.dtoType = dtoType;
    this.storeContainer = storeContainer;
    this.fieldWrapExclutions = new HashSet<String>();
    if (fieldWrapExclusions != null) {
      for (String fieldName : fieldWrapExclusions) {
        this.fieldWrapExclutions.add(fieldName);
      }
    }
  }

  public void init() {
    // Unchecked cast: the container must already hold a store registered for itemInterface.
    dataStore = (RemoteItemStore<I, J>) storeContainer.getRemoteDataStore(itemInterface);
    // The proxy class implements only itemInterface, and its public constructor takes the
    // InvocationHandler that every call is routed to.
    Class<?> proxyClass = Proxy.getProxyClass(itemInterface.getClassLoader(), itemInterface);
    try {
      proxyConstructor = (Constructor<I>)proxyClass.getConstructor(InvocationHandler.class);
      // The DTO needs a public no-arg constructor; without one init fails with a RuntimeException.
      dtoConstructor = dtoType.getConstructor();
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    getter2fieldIndex = new HashMap<Method, Integer>();
    getter2fieldName = new HashMap<Method, String>();
    getter2wrapper = new HashMap<Method, RemoteValueWrapper>();
    fieldName2setter = new HashMap<String, Method>();
    fieldName2getter = new HashMap<String, Method>();
    int fieldIndex = 0;
    // Only getter-style methods take an index. For example, with getId, getName and a setter, the
    // two getters get 0 and 1 in scan order and the setter is skipped.
    for (Method itemMethod : itemInterface.getMethods()) {
      String fieldName = getGetterFieldName(itemMethod);
      if (fieldName == null) continue;
      getter2fieldIndex.put(itemMethod, fieldIndex);
      getter2fieldName.put(itemMethod, fieldName);
      // findSetter throws if the DTO has no matching setter, so one getter without a setter makes
      // init fail.
      fieldName2setter.put(fieldName, findSetter(dtoType, fieldName, itemMethod.getReturnType()));
      fieldName2getter.put(fieldName, itemMethod);
      if (!fieldWrapExclutions.contains(fieldName)) {
        createRemoteValueWrapper(itemMethod);
      }
      fieldIndex++;
    }
  }

  public RemoteItemData<I, J> newRemoteItemData() {
    try {
      // Each call creates its own DTO and handler, so proxies never share state.
      RemoteInvocationHandler<I,J> handler = new RemoteInvocationHandler<I,J>(this, dtoConstructor.newInstance());
      I item = proxyConstructor.newInstance(handler);
      return new RemoteItemData<I,J>(item, handler);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the field from the given DTO through the interface getter, then hands the index, the DTO
   * setter and the value to the item's handler.
   */
  public void setFieldValue(RemoteItemData<I, J> itemData, String fieldName, J dto) {
    Method setter = fieldName2setter.get(fieldName);
    Method getter = fieldName2getter.get(fieldName);
    Integer fieldIndex = getter2fieldIndex.get(getter);
    // An unknown name gives a null getter, HashMap.get(null) returns null, and this check reports
    // it as an unknown field.
    if (fieldIndex == null || setter == null || getter == null) {
      throw new IllegalStateException("Unknown field " + fieldName);
    }
    try {
      Object value = getter.invoke(dto);
      itemData.getHandler().setFieldValue(fieldIndex, setter, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null for plain-valued getters, excluded fields and methods that were not scanned.
   */
  RemoteValueWrapper<?> getValueWrapper(Method getter) {
    return getter2wrapper.get(getter);
  }

  /**
   * Returns -1 for any method not registered in init, such as a setter or an Object method invoked
   * on the proxy.
   */
  int getFieldGetterIndex(Method method) {
    Integer fieldIndex = getter2fieldIndex.get(method);
    return fieldIndex == null ? -1 : fieldIndex;
  }

  /**
   * Asks the store to load one field of the item identified by the DTO's id.
   */
  void requestFieldValue(J dto, Method getter) {
    String id = dto.getId();
    String fieldName = getter2fieldName.get(getter);
    dataStore.requestFieldValue(id, fieldName);
  }

  /**
   * Maps isActive to "active" and getName to "name". Methods with parameters, void results,
   * getClass, or bare "is" or "get" yield null.
   */
  private String getGetterFieldName(Method method) {
    if (method.getParameterTypes().length > 0) {
      return null;
    }
    if (void.class.equals(method.getReturnType())) {
      return null;
    }
    String methodName = method.getName();
    if ("getClass".equals(methodName)) {
      return null;
    }
    if (methodName.startsWith("is") && methodName.length() >= 3) {
      return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
    }
    if (methodName.startsWith("get") && methodName.length() >= 4) {
      return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
    }
    return null;
  }

  private Method findSetter(Class<?> type, String fieldName, Class fieldType) {
    // For field "name" this looks for "setName". The parameter type must be the getter's return
    // type or a subtype, and the first match in getMethods() order wins.
    String setterName = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    for (Method method : type.getMethods()) {
      if (setterName.equals(method.getName()) && method.getParameterTypes().length == 1 && fieldType.isAssignableFrom(method.getParameterTypes()[0])) {
        return method;
      }
    }
    throw new IllegalStateException("Can't find setter method for field " + fieldName + " in class " + type.getName());
  }


  /**
   * An IdItem return type gets an item wrapper. An Iterable whose element type is an IdItem gets
   * an iterable wrapper around the element wrapper; the plain Iterable check yields null first,
   * because Iterable itself is not an IdItem.
   */
  private void createRemoteValueWrapper(Method getter) {
    Class<?> returnType = getter.getReturnType();
    RemoteValueWrapper wrapper = getItemWrapper(returnType);
    if (Iterable.class.isAssignableFrom(returnType)) {
      Class elemetType = getElementType(getter.getGenericReturnType());
      RemoteValueWrapper valueWrapper = getItemWrapper(elemetType);
      if (valueWrapper != null) {
        wrapper = new RemoteIterableWrapper(valueWrapper);
      }
    }
    if (wrapper != null) {
      getter2wrapper.put(getter, wrapper);
    }
  }


  private RemoteValueWrapper getItemWrapper(Class<?> returnType) {
    if (returnType == null) return null;
    // Non-IdItem types get no wrapper; otherwise the store for that exact type is fetched from the
    // container.
    if (!IdItem.class.isAssignableFrom(returnType)) return null;
    final RemoteItemStore store = storeContainer.getRemoteDataStore((Class) returnType);
    return new RemoteItemWrapper<>(store);
  }

  /**
   * Returns X for Iterable<X> or Iterable<? extends X>. Raw types, type variables and nested
   * generics such as List<Set<X>> return null.
   */
  private Class getElementType(Type iterableType) {
    if (!(iterableType instanceof ParameterizedType)) return null;
    ParameterizedType parameterizedType = (ParameterizedType) iterableType;
    Type[] typeArgs = parameterizedType.getActualTypeArguments();
    if (typeArgs.length != 1) return null;
    Type elementType = typeArgs[0];
    if (elementType instanceof Class) {
      return (Class) elementType;
    } else if (elementType instanceof WildcardType) {
      WildcardType wildcardType = (WildcardType) elementType;
      Type[] upperBounds = wildcardType.getUpperBounds();
      if (upperBounds.length != 1) return null;
      Type bound = upperBounds[0];
      if (bound instanceof Class) {
        return (Class) bound;
      }
    }
    return null;
  }

  public Class<I> getItemType() {
    return itemInterface;
  }

  public RemoteItemStore<I, J> getDataStore() {
    return dataStore;
  }
}
