/*
 * Adds nothing to IterableModel except requiring an ImmutableIterableWrapper; each item is still
 * wrapped by the given BeansWrapper.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;

import jetbrains.youtrack.workflow.wrappers.ImmutableIterableWrapper;

/**
 * A sequence of workflow-wrapped entities for templates; the wrapped entities become entity
 * models through the wrapper.
 */
public class EntityIterableModel extends IterableModel {
  public EntityIterableModel(ImmutableIterableWrapper iterable, BeansWrapper wrapper) {
    super(iterable, wrapper);
  }
}
