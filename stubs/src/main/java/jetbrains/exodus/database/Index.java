// Stand-in for the entity store library: a unique key of an entity type (properties and/or links).
package jetbrains.exodus.database;

import java.util.List;

public interface Index {
  String getOwnerEnityType();

  List<IndexField> getFields();
}
