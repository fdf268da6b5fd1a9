package jetbrains.mps.webr.userManagement.runtime.security;

import jetbrains.exodus.entitystore.Entity;

/**
 * Every method takes the operation entity it reads as its argument.
 */
public interface IOperationIFace {
  /**
   * @return <code>true</code> if operation allow/disallow edit something
   */
  boolean isEditOperation(Entity operation);

  int getOrdinal(Entity operation);
}
