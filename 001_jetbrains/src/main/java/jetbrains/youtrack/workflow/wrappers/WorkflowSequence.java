/*
 * Iterable sequence for workflow values, adding positional access, emptiness checks and
 * membership.
 */
package jetbrains.youtrack.workflow.wrappers;

abstract public interface WorkflowSequence extends Iterable {

  Object first();

  Object last();

  boolean isEmpty();

  boolean isNotEmpty();

  Object get(int index);

  boolean contains(Object o);
}
