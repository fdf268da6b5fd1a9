// Stand-in for the query library: entities both children select.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class And extends FilterNode {
  private final NodeBase left;
  private final NodeBase right;

  public And(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    return left.matches(entity, queryEngine) && right.matches(entity, queryEngine);
  }

  public NodeBase getClone() {
    return new And(left.getClone(), right.getClone());
  }

  public String getSimpleName() {
    return "and";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + left.toString("") + ", " + right.toString("") + ")";
  }
}
