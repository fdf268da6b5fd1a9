/*
 * Gives read access to a permission entity's operation, names and persistent-class string, each
 * taken from the entity that is passed in.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import jetbrains.exodus.entitystore.Entity;

public interface IPermissionIFace {
  Entity getOperation(Entity permission);

  String getName(Entity permission);

  String getHumanizedName(Entity permission);

  String getPersistentClass(Entity permission);
}
