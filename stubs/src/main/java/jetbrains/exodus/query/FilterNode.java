// Stand-in for the query library: base of the nodes that test each entity on its own.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;

public abstract class FilterNode extends NodeBase {

  public Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData modelMetaData) {
    return apply(queryEngine.getAll(entityType), entityType, queryEngine);
  }

  public Iterable<Entity> apply(Iterable<Entity> source, String entityType, QueryEngine queryEngine) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : source) {
      if (e != null && matches(e, queryEngine)) {
        result.add(e);
      }
    }
    return result;
  }

  public abstract boolean matches(Entity entity, QueryEngine queryEngine);

  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && toString().equals(o.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }
}
