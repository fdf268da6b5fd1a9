/*
 * Tracks one progress calculation per progress entity in a static concurrent map and connects the
 * Data hooks to a queued CalculateProgressJob whose listener is this object. serialize stores the
 * resulting counts through saveCount, and finishCalculation drops the map entry.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.Data;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class ProgressData extends Data<Map<Entity, Integer>> {
  private static final ConcurrentMap<Entity, ProgressData> PROGRESS_CALCULATORS = new ConcurrentHashMap<Entity, ProgressData>();
  private Entity progress;

  public ProgressData(Entity progress) {
    this.progress = progress;
  }

  @Override
  protected void serialize() {
    ((SprintProgressImpl) DnqUtils.getPersistentClassInstance(progress, "SprintProgress")).saveCount(getData(), progress);
  }

  @Override
  protected void finishCalculation() {
    ProgressData.finishCalculation(progress);
  }

  @Override
  protected void runCalculationJob() {
    // The job counts the progress entity's sprint and reports back to this object; it runs on the
    // progressJobProcessor bean at normal priority.
    Job job = new CalculateProgressJob(AssociationSemantics.getToOne(progress, "sprint"), this);
    job.setProcessor((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("progressJobProcessor"));
    job.queue(Priority.normal);
  }

  public static ProgressData startCalculation(Entity progress) {
    ProgressData data = new ProgressData(progress);
    // putIfAbsent makes concurrent callers for the same entity share one instance; start is then
    // called on whichever instance is in the map.
    ProgressData currentData = PROGRESS_CALCULATORS.putIfAbsent(progress, data);
    if (currentData != null) {
      data = currentData;
    }
    data.start();
    return data;
  }

  public static void finishCalculation(Entity progress) {
    PROGRESS_CALCULATORS.remove(progress);
  }
}
