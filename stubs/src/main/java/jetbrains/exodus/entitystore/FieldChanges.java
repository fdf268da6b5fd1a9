// Stand-in for the entity store library: which fields of one entity a transaction changed, so that commit applies just those
// onto the latest committed state (changes of concurrent transactions to other fields survive).
package jetbrains.exodus.entitystore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class FieldChanges {
  static final int ADD = 0;
  static final int REMOVE = 1;
  static final int CLEAR = 2;

  final Set<String> properties = new LinkedHashSet<String>();
  final Set<String> blobs = new LinkedHashSet<String>();
  private final List<Object[]> linkOps = new ArrayList<Object[]>();

  void linkAdded(String name, EntityId target) {
    linkOps.add(new Object[]{ADD, name, target});
  }

  void linkRemoved(String name, EntityId target) {
    linkOps.add(new Object[]{REMOVE, name, target});
  }

  void linksCleared(String name) {
    linkOps.add(new Object[]{CLEAR, name, null});
  }

  /**
   * The changed fields with this transaction's values, to apply onto the latest committed state.
   */
  EntityDelta toDelta(EntityData own) {
    EntityDelta result = new EntityDelta();
    for (String name : properties) {
      result.properties.put(name, own.properties.get(name));
    }
    for (String name : blobs) {
      result.blobs.put(name, own.blobs.get(name));
    }
    result.linkOps.addAll(linkOps);
    return result;
  }
}
