/*
 * Wraps an existing query node so it can go where a BooleanExpression is expected; getNode returns
 * it unchanged.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.query.NodeBase;

/**
 * A query node as a workflow condition.
 */
public class NodeBaseWrapper implements BooleanExpression {
  private final NodeBase node;

  public NodeBaseWrapper(NodeBase node) {
    this.node = node;
  }

  public NodeBase getNode() {
    return node;
  }
}
