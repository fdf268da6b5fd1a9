/*
 * Holds the supplied default shortcut set as a proxy entity that resolves the real ShortcutsJSON
 * on every call. Each call on json, except self-equality, goes to current(), which reuses the
 * current transient session or opens, commits or aborts its own. findOrCreate then returns the
 * entity with ShortcutsJSONImpl.DEFAULT_ID or builds one.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean ("defaultSuppliedShortcuts") holding the supplied default shortcut set, the ShortcutsJSON
 * with the default id. The bean lives as long as the application, so json is a proxy that finds
 * (or first creates) that entity in the current session on each call, opening a short session
 * when none is current.
 */
public class SuppliedShortcutWrapper {
  /*package*/ final Entity json = (Entity) Proxy.newProxyInstance(SuppliedShortcutWrapper.class.getClassLoader(), new Class[]{TransientEntity.class}, new InvocationHandler() {
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // json.equals(json) answers true without a store lookup; any other equals compares the
      // current entity with the argument.
      if ("equals".equals(method.getName()) && args != null && args.length == 1 && args[0] == proxy) {
        return true;
      }
      try {
        return method.invoke(current(), args);
      } catch (InvocationTargetException e) {
        // Unwraps the reflection wrapper so callers see the exception of the entity itself.
        throw e.getCause();
      }
    }
  });

  public SuppliedShortcutWrapper() {
  }

  private static Entity current() {
    if (DnqUtils.getCurrentTransientSession() != null) {
      return findOrCreate();
    }
    TransientStoreSession session = DnqUtils.beginTransientSession("defaultSuppliedShortcuts");
    Entity result;
    try {
      result = findOrCreate();
    } catch (RuntimeException e) {
      // A failing lookup or creation aborts the session opened here before rethrowing, so that
      // session is not left open.
      TransientStoreUtil.abort(e, session);
      throw e;
    }
    TransientStoreUtil.commit(session);
    return result;
  }

  private static Entity findOrCreate() {
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", ShortcutsJSONImpl.DEFAULT_ID)));
    // With several matching entities the first found is used; with none, a new one is created and
    // committed if current() opened the session.
    return (result != null ? result : ShortcutsJSONImpl.constructor());
  }
}
