/*
 * Singleton job processor thread; the instance is built, named and started when the class is first
 * initialized.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.core.execution.ThreadJobProcessor;

/**
 * The one thread that runs delayed controller work, such as retrying the destruction of a
 * controller that was busy.
 */
public class TemplateActionControllerTimer extends ThreadJobProcessor {
  private static final TemplateActionControllerTimer INSTANCE = new TemplateActionControllerTimer();

  private TemplateActionControllerTimer() {
    super("TemplateActionControllerTimer");
    // Started in the constructor, so no caller has to start it before queuing jobs.
    start();
  }

  public static TemplateActionControllerTimer getInstance() {
    return INSTANCE;
  }
}
