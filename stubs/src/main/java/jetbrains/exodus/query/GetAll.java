// Stand-in for the query library: selects every entity of the type.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class GetAll extends FilterNode {

  public GetAll() {
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    return true;
  }

  public NodeBase getClone() {
    return new GetAll();
  }

  public String getSimpleName() {
    return "all";
  }
}
