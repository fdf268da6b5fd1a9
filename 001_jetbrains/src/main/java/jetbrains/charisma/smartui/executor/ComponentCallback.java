/*
 * Keeps one callback registry per issue id in a static, size-bounded, access-ordered map. Editors
 * register a callback per field name. An exception handler later fires the callback for the field
 * that failed. The static map is guarded by its own monitor and each registry by its instance
 * monitor. Callbacks run outside any lock.
 */
package jetbrains.charisma.smartui.executor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * The editors of an issue's fields, by field name: when a change of the issue fails on a field,
 * the editor of that field is told the message so it can mark itself. Kept for the most recently
 * used issues only.
 */
public class ComponentCallback {
  private static final int MAX_ISSUES = 1000;
  /**
   * Access order is true, so every get or put moves the entry to the youngest end.
   * removeEldestEntry then drops the least recently used entry once the size passes 1000. For
   * example, touching a 1001st distinct issue discards the registry of the issue touched longest
   * ago, together with all its callbacks.
   */
  private static final Map<EntityId, ComponentCallback> CALLBACKS = new LinkedHashMap<EntityId, ComponentCallback>(16, 0.75f, true) {
    protected boolean removeEldestEntry(Map.Entry<EntityId, ComponentCallback> eldest) {
      return size() > MAX_ISSUES;
    }
  };
  /**
   * One callback per field name, and only the latest registration counts. The map is read and
   * written only under this instance's monitor.
   */
  private final Map<String, _FunctionTypes._void_P1_E0<? super String>> byField = new HashMap<String, _FunctionTypes._void_P1_E0<? super String>>();

  private ComponentCallback() {
  }

  /**
   * The whole lookup and creation runs under the map's lock. Two threads asking for the same issue
   * therefore get the same registry, and the lookup also refreshes that issue's place in the
   * eviction order. The issue must not be null because its id is read.
   */
  public static ComponentCallback getCallback(Entity issue) {
    synchronized (CALLBACKS) {
      ComponentCallback result = CALLBACKS.get(issue.getId());
      if (result == null) {
        result = new ComponentCallback();
        CALLBACKS.put(issue.getId(), result);
      }
      return result;
    }
  }

  /**
   * The latest editor of the field replaces an earlier one.
   */
  public synchronized void register(String fieldName, _FunctionTypes._void_P1_E0<? super String> callback) {
    byField.put(fieldName, callback);
  }

  /**
   * Tells the editor of the field, if any, the message of the failure.
   */
  public void fire(String fieldName, String message) {
    // The callback is read under the lock but invoked after the lock is released. A slow or
    // re-entrant callback, for example one that registers again, therefore cannot block or
    // deadlock other callers.
    _FunctionTypes._void_P1_E0<? super String> callback;
    synchronized (this) {
      callback = byField.get(fieldName);
    }
    // An unknown field name, or a registry cleared by eviction, makes firing a silent no-op.
    if (callback != null) {
      callback.invoke(message);
    }
  }
}
