/*
 * Coordinates the calculation of one burndown entity's chart data and hands the work to a queued
 * background job. A static concurrent map keeps at most one registered instance per entity.
 * startCalculation registers a new instance or reuses the existing one, then starts it.
 * runCalculationJob queues the job on the burndown job processor, and finishCalculation drops the
 * map entry so the next request creates a fresh instance. Result carries the computed chart, and
 * serialize persists this whole object through BurndownImpl.
 */
package jetbrains.youtrack.agile.chart.burndown;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.Data;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class BurndownData extends Data<BurndownData.Result> {

  /**
   * Registry of in-progress calculations, keyed by entity. Entity equality decides whether a
   * caller reuses an existing calculation or starts a new one.
   */
  private static final ConcurrentMap<Entity, BurndownData> BURNDOWN_CALCULATORS = new ConcurrentHashMap();

  /**
   * Transient, so Java serialization of this object leaves the entity reference out.
   */
  protected transient Entity burndown;

  public BurndownData(Entity burndown) {
    this.burndown = burndown;
  }

  /**
   * Captures the resident user on the calling thread and passes it to the job together with this
   * instance, so the job can report its result back here.
   */
  public void runCalculationJob() {
    Entity loggedInUser = CurrentUserResidence.getResident();
    Entity burndown = this.burndown;
    Job job = new CalculateBurndownJob(burndown, loggedInUser, this);
    job.setProcessor(((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("burndownJobProcessor")));
    job.queue(Priority.normal);
  }

  public void finishCalculation() {
    BurndownData.finishCalculation(burndown);
  }

  public void serialize() {
    ((BurndownImpl) DnqUtils.getPersistentClassInstance(burndown, "Burndown")).serialize(this, burndown);
  }

  /**
   * putIfAbsent makes racing callers share one instance; the loser's new object is discarded.
   * start() is called on whichever instance is returned, including a reused one, so it runs on
   * every call.
   */
  public static BurndownData startCalculation(Entity burndown) {
    BurndownData data = new BurndownData(burndown);
    BurndownData currentData = BURNDOWN_CALCULATORS.putIfAbsent(burndown, data);
    if (currentData != null) {
      data = currentData;
    }
    data.start();
    return data;
  }

  /**
   * Removing an entity that has no entry does nothing.
   */
  public static void finishCalculation(Entity burndown) {
    BURNDOWN_CALCULATORS.remove(burndown);
  }

  public static class Result implements Serializable {

    /**
     * Chart points keyed by time; BurndownBean turns each entry into one sample.
     */
    private final Map<Long, Float> samples;
    private final float idealBurndown;
    private Long sprintFinish;
    private final String xLabel;
    private final String yLabel;

    public Result(Map<Long, Float> samples, float idealBurndown, final Long sprintFinish, String xLabel, String yLabel) {
      this.samples = samples;
      this.idealBurndown = idealBurndown;
      this.sprintFinish = sprintFinish;
      this.xLabel = xLabel;
      this.yLabel = yLabel;
    }

    public Map<Long, Float> getSamples() {
      return samples;
    }

    public float getIdealBurndown() {
      return idealBurndown;
    }

    public String getXLabel() {
      return xLabel;
    }

    public String getYLabel() {
      return yLabel;
    }

    public Long getSprintFinish() {
      return sprintFinish;
    }

  }

}
