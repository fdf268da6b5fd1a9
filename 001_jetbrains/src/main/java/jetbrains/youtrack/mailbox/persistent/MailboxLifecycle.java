/*
 * Tracks, in memory, which mailboxes are being fetched, keyed by the entity id string. A fetch
 * calls startIfNotRunning and proceeds only if it gets true, then calls finish when done. cancel
 * only flips the flag of an entry that already exists, and isCanceling reports it. Status text is
 * not held here; getStatus reads it from the mailbox entity.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.exodus.entitystore.Entity;

/**
 * Which mailboxes are being fetched right now, and which of those were asked to stop (bean
 * "mailboxLifecycle"). At most one fetch runs per mailbox.
 */
public class MailboxLifecycle {
  /**
   * Mailbox id to "cancel requested"; present while the mailbox is being fetched.
   */
  private final ConcurrentMap<String, Boolean> running = new ConcurrentHashMap<String, Boolean>();

  /**
   * Holds no state beyond the map, so a single shared instance is what makes the
   * one-fetch-per-mailbox rule work.
   */
  public MailboxLifecycle() {
  }

  /**
   * True when the caller may fetch the mailbox; it must then call finish.
   */
  public boolean startIfNotRunning(Entity mailbox) {
    // putIfAbsent is atomic, so when two callers race for the same mailbox only one sees null and
    // gets true.
    return running.putIfAbsent(key(mailbox), Boolean.FALSE) == null;
  }

  public void finish(Entity mailbox) {
    // Removing the entry also clears any cancel flag; if finish is skipped, the mailbox reports
    // running forever and cannot start again.
    running.remove(key(mailbox));
  }

  public boolean isRunning(Entity mailbox) {
    // A null mailbox gives false; the other methods call key directly, so a null mailbox fails
    // there.
    return mailbox != null && running.containsKey(key(mailbox));
  }

  /**
   * Asks a running fetch to stop; does nothing when none runs.
   */
  public void cancel(Entity mailbox) {
    // replace changes only an existing key, so cancelling an idle mailbox adds no entry and cannot
    // block its next start.
    running.replace(key(mailbox), Boolean.TRUE);
  }

  public boolean isCanceling(Entity mailbox) {
    // An absent entry gives null, which is not TRUE, so this returns false.
    return Boolean.TRUE.equals(running.get(key(mailbox)));
  }

  /**
   * The last status the fetch wrote to the mailbox.
   */
  public String getStatus(Entity mailbox) {
    return PrimitiveAssociationSemantics.get(mailbox, "status", String.class, null);
  }

  private static String key(Entity mailbox) {
    return mailbox.toIdString();
  }
}
