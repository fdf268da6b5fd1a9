/*
 * Turns flushed changes into events. beforeFlush looks up a ChangeHandler by the changed entity's
 * type name and lets it write events stamped with the resident user, the innermost EventMarker and
 * now(). All state is per thread: an ignore counter, an optional frozen clock, and the session
 * already handled, which stops a second beforeFlush for the same session from recording twice. The
 * three later flush callbacks clear that session whether the flush succeeds or fails.
 */
package jetbrains.charisma.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Records every flushed change of the entity types it has a handler for as PersistentEvents, by
 * the current user, at the current time and with the current thread's event marker. A thread can
 * be told to be ignored (imports), and the time can be frozen to a given moment (batch commands);
 * with ordered freezing each event of the frozen period gets the next millisecond so the events
 * keep their order.
 */
public class EventIssueListener implements TransientStoreSessionListener {
  /**
   * Keyed by entity type name; a later handler with the same type name replaces an earlier one.
   */
  private final Map<String, ChangeHandler> handlers = new HashMap<String, ChangeHandler>();
  /**
   * Nesting depth of ignore requests, where null means events are recorded; each addIgnoreThread
   * needs a matching removeIgnoreThread.
   */
  private final ThreadLocal<Integer> ignoreThreads = new ThreadLocal<Integer>();
  /**
   * Two cells: the frozen moment, and 1 for ordered or 0 otherwise. Example: freezeTime(1000,
   * true) makes now() return 1000, 1001, 1002; with false it returns 1000 every time.
   */
  private final ThreadLocal<long[]> frozenTime = new ThreadLocal<long[]>();
  private final ThreadLocal<TransientStoreSession> handledSession = new ThreadLocal<TransientStoreSession>();

  public EventIssueListener() {
  }

  public void setHandlers(List<ChangeHandler> handlers) {
    for (ChangeHandler handler : handlers) {
      this.handlers.put(handler.getTypeName(), handler);
    }
  }

  public ChangeHandler getHandler(Entity entity) {
    return handlers.get(entity.getType());
  }

  public void addIgnoreThread() {
    Integer count = ignoreThreads.get();
    ignoreThreads.set(count == null ? 1 : count + 1);
  }

  public void removeIgnoreThread() {
    Integer count = ignoreThreads.get();
    if (count == null || count <= 1) {
      ignoreThreads.remove();
    } else {
      ignoreThreads.set(count - 1);
    }
  }

  public void freezeTime(Long moment, boolean ordered) {
    frozenTime.set(new long[]{moment, (ordered ? 1 : 0)});
  }

  public void unfreezeTime() {
    frozenTime.remove();
  }

  private long now() {
    long[] frozen = frozenTime.get();
    if (frozen == null) {
      return System.currentTimeMillis();
    }
    long result = frozen[0];
    if (frozen[1] != 0) {
      frozen[0]++;
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public void beforeFlush(Set<TransientEntityChange> changes) {
    // Ignored threads return before the session check, so they never mark a session as handled.
    if (changes == null || ignoreThreads.get() != null) {
      return;
    }
    TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
    // A null session is never treated as handled, so flushes without a thread session are always
    // processed.
    if (session != null && handledSession.get() == session) {
      return;
    }
    handledSession.set(session);
    Entity author = CurrentUserResidence.getResident();
    EventMarker marker = EventMarker.getCurrent();
    long timestamp = now();
    for (TransientEntityChange change : changes) {
      ChangeHandler handler = handlers.get(change.getTransientEntity().getType());
      if (handler != null) {
        handler.handle(change, author, timestamp, marker);
      }
    }
  }

  public void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> changes) {
    handledSession.remove();
  }

  public void flushed(Set<TransientEntityChange> changes) {
    handledSession.remove();
  }

  public void afterConstraintsFail(Set<DataIntegrityViolationException> exceptions) {
    handledSession.remove();
  }
}
