/*
 * Watches an issue being edited in one browser window and reacts when another window changes or
 * removes it. The first time such a change is seen, the issue is copied in a separate transaction
 * and the copy, flagged "tmp", is handed to issueCreated(). Subclasses decide what to do with it.
 * Later changes do nothing, because the copy is made at most once per listener.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

public abstract class DraftListener extends EntityAdapter<Entity> {
  /**
   * The window active when the listener was created. Events from this same window are ignored.
   */
  protected final String windowId = BaseApplication.getCurrentWindowId();

  /**
   * Volatile so the unsynchronized check in process() sees the value set inside the lock.
   */
  private volatile boolean newIssueCreated = false;

  public void updatedSyncBeforeFlush(Entity old, Entity current) {
    process(old);
  }

  @Override
  public void removedSyncBeforeFlush(Entity removed) {
    process(removed);
  }

  private void process(Entity old) {
    // The cheap check skips locking once a copy has been made. The second check inside the lock
    // stops two threads from both copying.
    if (notEquals(BaseApplication.getCurrentWindowId(), windowId) && !newIssueCreated) {
      // synchronize so that the draft is cloned only once
      synchronized (this) {
        if (!newIssueCreated) {
          newIssueCreated = true;
          // clone the draft first in a new transaction
          issueCreated(clone(old));
        }
      }
    }
  }

  public abstract void issueCreated(Entity clonedIssue);

  private Entity clone(final Entity old) {
    final Wrappers._T<Entity> holder = new Wrappers._T<Entity>();
    // The entity is passed to the new transaction as a string id and reloaded there, rather than
    // reusing the outer transaction's object.
    final String id = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(old);
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity oldIssue = DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName()), "Issue");
        holder.value = ((IssueImpl) DnqUtils.getPersistentClassInstance(oldIssue, "Issue")).createCopy(oldIssue);
        // The copy is marked "tmp" before the transaction commits. issueCreated receives it after
        // runNew returns.
        PrimitiveAssociationSemantics.set(holder.value, "tmp", true, Boolean.class);
      }
    });
    return holder.value;
  }

  private static boolean notEquals(Object a, Object b) {
    // Null-safe inequality: two nulls are equal, and a null compared with a non-null value is not.
    return a != null ? !a.equals(b) : a != b;
  }
}
