// Stand-in for the entity store library: the changed fields of one entity as committed (new values, link operations);
// the journal keeps these instead of whole entities.
package jetbrains.exodus.entitystore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class EntityDelta implements Serializable {
  private static final long serialVersionUID = 1L;

  // null value: the property (blob) was deleted
  final LinkedHashMap<String, Comparable> properties = new LinkedHashMap<String, Comparable>();
  final LinkedHashMap<String, Object> blobs = new LinkedHashMap<String, Object>();
  final List<Object[]> linkOps = new ArrayList<Object[]>();

  /**
   * The next state of the entity: previous with these changes.
   */
  EntityData applyTo(EntityData previous) {
    EntityData result = previous.copy();
    for (Map.Entry<String, Comparable> e : properties.entrySet()) {
      if (e.getValue() == null) {
        result.properties.remove(e.getKey());
      } else {
        result.properties.put(e.getKey(), e.getValue());
      }
    }
    for (Map.Entry<String, Object> e : blobs.entrySet()) {
      if (e.getValue() == null) {
        result.blobs.remove(e.getKey());
      } else {
        result.blobs.put(e.getKey(), e.getValue());
      }
    }
    for (Object[] op : linkOps) {
      String name = (String) op[1];
      LinkedHashSet<EntityId> set = result.links.get(name);
      if (set == null) {
        set = new LinkedHashSet<EntityId>();
        result.links.put(name, set);
      }
      int kind = (Integer) op[0];
      if (kind == FieldChanges.ADD) {
        set.add((EntityId) op[2]);
      } else if (kind == FieldChanges.REMOVE) {
        set.remove(op[2]);
      } else {
        set.clear();
      }
      if (set.isEmpty()) {
        result.links.remove(name);
      }
    }
    return result;
  }
}
