// Stand-in for the entity store library: the stored state of one entity (one version).
package jetbrains.exodus.entitystore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class EntityData implements Serializable {
  private static final long serialVersionUID = 1L;

  final PersistentEntityId id;
  int version;
  final LinkedHashMap<String, Comparable> properties;
  final LinkedHashMap<String, Object> blobs;
  final LinkedHashMap<String, LinkedHashSet<EntityId>> links;
  transient List<EntityData> history;

  EntityData(PersistentEntityId id) {
    this.id = id;
    properties = new LinkedHashMap<String, Comparable>();
    blobs = new LinkedHashMap<String, Object>();
    links = new LinkedHashMap<String, LinkedHashSet<EntityId>>();
  }

  /**
   * A copy to change; link sets are copied, values are shared (they are not changed in place).
   */
  EntityData copy() {
    EntityData result = new EntityData(id);
    result.version = version;
    result.properties.putAll(properties);
    result.blobs.putAll(blobs);
    for (Map.Entry<String, LinkedHashSet<EntityId>> e : links.entrySet()) {
      result.links.put(e.getKey(), new LinkedHashSet<EntityId>(e.getValue()));
    }
    result.history = history;
    return result;
  }

  /**
   * Becomes the next version of previous: the version grows and previous joins the history.
   */
  void succeed(EntityData previous) {
    version = previous.version + 1;
    List<EntityData> h = previous.history == null ? new ArrayList<EntityData>() : new ArrayList<EntityData>(previous.history);
    EntityData old = previous.copy();
    old.history = null;
    h.add(old);
    history = h;
  }

  public PersistentEntityId getId() {
    return id;
  }

  public int getVersion() {
    return version;
  }

  public Comparable getProperty(String name) {
    return properties.get(name);
  }

  public List<String> getPropertyNames() {
    return new ArrayList<String>(properties.keySet());
  }

  public Object getBlob(String name) {
    return blobs.get(name);
  }

  public List<String> getBlobNames() {
    return new ArrayList<String>(blobs.keySet());
  }

  public List<EntityId> getLinks(String name) {
    LinkedHashSet<EntityId> set = links.get(name);
    return set == null ? new ArrayList<EntityId>() : new ArrayList<EntityId>(set);
  }

  public List<String> getLinkNames() {
    List<String> result = new ArrayList<String>();
    for (Map.Entry<String, LinkedHashSet<EntityId>> e : links.entrySet()) {
      if (!(e.getValue().isEmpty())) {
        result.add(e.getKey());
      }
    }
    return result;
  }

  /**
   * Earlier versions, oldest first.
   */
  public List<EntityData> getHistory() {
    return history == null ? new ArrayList<EntityData>() : history;
  }
}
