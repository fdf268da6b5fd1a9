/*
 * Read-only view of one link to create, from source to target, via a link prototype.
 */
package jetbrains.charisma.admin;

import jetbrains.exodus.entitystore.Entity;

public interface IssueLinkStub {
  public Entity getLinkPrototype();

  public Entity getSource();

  public Entity getTarget();
}
