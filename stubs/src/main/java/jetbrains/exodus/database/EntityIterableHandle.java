// Stand-in for the entity store library: identity of a query (type + textual key), used by caches.
package jetbrains.exodus.database;

public interface EntityIterableHandle {
  EntityIterableType getType();

  String getStringHandle();

  void getStringHandle(StringBuilder builder);
}
