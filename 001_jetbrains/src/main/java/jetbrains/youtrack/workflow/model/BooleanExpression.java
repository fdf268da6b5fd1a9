/*
 * Exposes the query node that a workflow condition stands for, so queries can use it.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.query.NodeBase;

/**
 * A condition of a workflow query (see WhereBuilder), backed by a query node.
 */
public interface BooleanExpression {
  NodeBase getNode();
}
