/*
 * Folds duplicate local accounts tied to one Hub user id into a single account. The first entity
 * of the list is kept, and each later entity is merged into it through UserImpl.merge, in list
 * order. The Hub id is used only in the log message.
 */
package jetbrains.youtrack.ring.sync;

import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Merges local users that are linked to one and the same Hub user into the first of them.
 */
public class RingUserMerger {
  protected static Log log = LogFactory.getLog(RingUserMerger.class);

  private final String ringUserId;

  public RingUserMerger(String ringUserId) {
    this.ringUserId = ringUserId;
  }

  public void merge(List<Entity> users) {
    // List order decides the survivor: for [a, b, c], b and then c are merged into a. A
    // one-element list merges nothing.
    Entity into = ListSequence.fromList(users).first();
    for (Entity user : ListSequence.fromList(users).skip(1).toListSequence()) {
      if (log.isInfoEnabled()) {
        log.info("Merging user " + user + " into " + into + " (Hub id " + ringUserId + ")");
      }
      ((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).merge(user, into);
    }
  }
}
