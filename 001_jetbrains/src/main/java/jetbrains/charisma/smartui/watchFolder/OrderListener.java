/*
 * Entity listener that, when a hidden entity is removed or its custom order is dropped, calls a
 * sync hook with the request's window id and then an async hook with that same id.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class OrderListener extends EntityAdapter<Entity> {
  private String winId;
  private _FunctionTypes._void_P1_E0<? super String> onOrderRemovedSync;
  private _FunctionTypes._void_P1_E0<? super String> onOrderRemovedAsync;

  public OrderListener(_FunctionTypes._void_P1_E0<? super String> onOrderRemovedSync, _FunctionTypes._void_P1_E0<? super String> onOrderRemovedAsync) {
    this.onOrderRemovedSync = onOrderRemovedSync;
    this.onOrderRemovedAsync = onOrderRemovedAsync;
  }

  public void updatedSync(Entity old, Entity current) {
    if (shouldNotify(old, current)) {
      // The id is read only in the sync step and held in the field for the following async step,
      // which clears it.
      winId = WindowManager.getWindowManager().getRequestWindowId();
      onOrderRemovedSync.invoke(winId);
    }
  }

  public void updatedAsync(Entity old, Entity current) {
    if (shouldNotify(old, current)) {
      onOrderRemovedAsync.invoke(winId);
      winId = null;
    }
  }

  private boolean shouldNotify(Entity old, Entity current) {
    // && binds tighter than ||: hidden before and removed now, or customOrder changed and no
    // custom order is left.
    return SpecialFolders.isHidden(old) && EntityOperations.isRemoved(current) || EntityOperations.hasChanges((TransientEntity) old, "customOrder") && !SpecialFolders.hasCustomOrder(current);
  }
}
