// Stand-in for the entity store library: metadata of one simple property.
package jetbrains.exodus.entitystore.metadata;

public interface PropertyMetaData {
  String getName();

  PropertyType getType();
}
