// Stand-in for the query library: entities the child does not select.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class UnaryNot extends FilterNode {
  private final NodeBase child;

  public UnaryNot(NodeBase child) {
    this.child = child;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    return !child.matches(entity, queryEngine);
  }

  public NodeBase getClone() {
    return new UnaryNot(child.getClone());
  }

  public String getSimpleName() {
    return "not";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + child.toString("") + ")";
  }
}
