/*
 * Wraps a MultiThreadDelegatingJobProcessor, built from the given name and thread count, in the
 * bean-container-aware base processor, passing false as its flag.
 */
package webr.framework.controller;

import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;

/**
 * The bean-container-aware processor over several threads.
 */
public class BeanContainerAwareThreadDelegatingJobProcessor extends BeanContainerAwareSingleThreadDelegatingJobProcessor {
  public BeanContainerAwareThreadDelegatingJobProcessor(String name, int threadCount) {
    super(new MultiThreadDelegatingJobProcessor(name, threadCount), false);
  }
}
