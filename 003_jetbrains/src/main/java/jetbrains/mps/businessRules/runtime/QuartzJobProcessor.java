package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;

/**
 * TeamSysStore-based job processor to use as shared global pool of threads e.g. in Quartz.
 */
public class QuartzJobProcessor extends MultiThreadDelegatingJobProcessor {
  /**
   * Eagerly created singleton with one thread per available processor, shared by the executor and
   * the Quartz thread pool.
   */
  private static QuartzJobProcessor instance = new QuartzJobProcessor();

  private QuartzJobProcessor() {
    super("QuartzJobProcessor", Runtime.getRuntime().availableProcessors());
  }

  public static QuartzJobProcessor getInstance() {
    return instance;
  }
}
