// Stand-in for the entity store library: kinds of simple properties.
package jetbrains.exodus.entitystore.metadata;

public enum PropertyType {
  PRIMITIVE, BLOB, TEXT
}
