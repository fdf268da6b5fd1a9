// Stand-in for the query library: a node of a query tree over the entities of one type.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;

public abstract class NodeBase {

  /**
   * All entities of the type (subtypes included) that this node selects, in this node's order.
   */
  public abstract Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData modelMetaData);

  public abstract NodeBase getClone();

  public abstract String getSimpleName();

  /**
   * Applies the node to a given source, keeping the source order. Nodes without their own test
   * keep the source entities found in instantiate.
   */
  public Iterable<Entity> apply(Iterable<Entity> source, String entityType, QueryEngine queryEngine) {
    Set<EntityId> ids = new HashSet<EntityId>();
    for (Entity e : instantiate(entityType, queryEngine, queryEngine.getModelMetaData())) {
      ids.add(e.getId());
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : source) {
      if (e != null && ids.contains(e.getId())) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * Whether the entity is selected by this node.
   */
  public boolean matches(Entity entity, QueryEngine queryEngine) {
    for (Entity e : instantiate(entity.getType(), queryEngine, queryEngine.getModelMetaData())) {
      if (e.getId().equals(entity.getId())) {
        return true;
      }
    }
    return false;
  }

  public String toString(String prefix) {
    return prefix + getSimpleName();
  }

  public String toString() {
    return toString("");
  }
}
