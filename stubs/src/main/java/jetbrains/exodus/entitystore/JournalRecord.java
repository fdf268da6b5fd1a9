// Stand-in for the entity store library: one committed change set as written to the journal file.
package jetbrains.exodus.entitystore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JournalRecord implements Serializable {
  private static final long serialVersionUID = 1L;

  final List<String> newTypes = new ArrayList<String>();
  final List<Integer> droppedTypes = new ArrayList<Integer>();
  final Map<String, Long> sequences = new LinkedHashMap<String, Long>();
  final Map<Integer, Long> nextLocalIds = new LinkedHashMap<Integer, Long>();
  // null value: the entity was deleted
  final LinkedHashMap<PersistentEntityId, EntityData> entities = new LinkedHashMap<PersistentEntityId, EntityData>();
  // changed fields of existing entities
  final LinkedHashMap<PersistentEntityId, EntityDelta> deltas = new LinkedHashMap<PersistentEntityId, EntityDelta>();

  boolean isEmpty() {
    return newTypes.isEmpty() && droppedTypes.isEmpty() && sequences.isEmpty() && entities.isEmpty() && deltas.isEmpty();
  }
}
