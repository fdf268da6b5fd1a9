/*
 * Accessors that read a permission entity's operation, name, humanized name and persistent class.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import jetbrains.exodus.database.Entity;

public interface IPermissionIFace {
  Entity getOperation(Entity permission);

  String getName(Entity permission);

  String getHumanizedName(Entity permission);

  String getPersistentClass(Entity permission);
}
