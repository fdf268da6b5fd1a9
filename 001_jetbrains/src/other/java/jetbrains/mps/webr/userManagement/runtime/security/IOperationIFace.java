/*
 * Reads an operation entity's edit flag and ordinal through an interface.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import jetbrains.exodus.database.Entity;

public interface IOperationIFace {
  boolean isEditOperation(Entity operation);

  int getOrdinal(Entity operation);
}
