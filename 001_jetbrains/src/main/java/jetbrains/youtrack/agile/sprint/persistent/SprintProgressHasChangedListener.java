/*
 * Declares the callback type that is notified with a sprint progress entity.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface SprintProgressHasChangedListener {
  void onChange(Entity progress);
}
