/*
 * A single callback that receives the user being merged away first and the remaining user second.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Moves what belongs to a user who is merged away over to the user who stays.
 */
public interface UserMergeHandler {
  void handle(Entity oldUser, Entity newUser);
}
