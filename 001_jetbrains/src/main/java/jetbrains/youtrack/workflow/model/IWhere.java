/*
 * Yields, for a given project, the query condition an on-schedule rule applies.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.entitystore.Entity;

/**
 * The condition of an on-schedule rule, built by the workflow script for one project.
 */
public interface IWhere {
  BooleanExpression build(Entity project);
}
