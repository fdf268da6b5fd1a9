// Stand-in for the entity store library: how an entity changed in a session.
package jetbrains.exodus.database;

public enum EntityChangeType {
  ADD, UPDATE, REMOVE
}
