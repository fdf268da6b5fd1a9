// Stand-in for the entity store library: how a named store keeps keys.
package jetbrains.exodus.database.persistence;

public enum StoreConfiguration {
  WITHOUT_DUPLICATES, WITH_DUPLICATES
}
