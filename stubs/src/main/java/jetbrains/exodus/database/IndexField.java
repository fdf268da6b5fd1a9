// Stand-in for the entity store library: one field of a unique key.
package jetbrains.exodus.database;

public interface IndexField {
  String getName();

  boolean isProperty();
}
