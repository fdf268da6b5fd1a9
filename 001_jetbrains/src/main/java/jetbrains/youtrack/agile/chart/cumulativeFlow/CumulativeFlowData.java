/*
 * Holds one sprint chart's cumulative-flow data and coordinates its calculation. startCalculation
 * keeps at most one instance per cumulative-flow entity in a static map and starts it.
 * runCalculationJob snapshots the board's visible columns with their names and colors, then queues
 * a CalculateCumulativeFlowJob with this object as listener. finishCalculation drops the map entry
 * so a later request builds a fresh instance, and serialize stores the object through
 * CumulativeFlowImpl.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.Data;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class CumulativeFlowData extends Data<CumulativeFlowData.Result> {
  /**
   * Holds the calculations in progress, keyed by entity; putIfAbsent makes concurrent start
   * requests for the same entity share one instance.
   */
  private static final ConcurrentMap<Entity, CumulativeFlowData> CALCULATORS = new ConcurrentHashMap<Entity, CumulativeFlowData>();

  /**
   * Java serialization skips this transient field, so an instance read back by
   * CumulativeFlowImpl.deserialize starts with it null.
   */
  protected transient Entity cumulativeFlow;

  /**
   * Both lists are filled by runCalculationJob in the order the job uses for count indexes, and
   * they are written when this object is serialized.
   */
  private List<String> columnNames;
  private List<IndexedPallete> columnColors;

  public CumulativeFlowData(Entity cumulativeFlow) {
    this.cumulativeFlow = cumulativeFlow;
  }

  public List<String> getColumnNames() {
    return columnNames;
  }
  public List<IndexedPallete> getColumnColors() {
    return columnColors;
  }

  @Override
  public void runCalculationJob() {
    final Entity loggedInUser = CurrentUserResidence.getResident();
    Entity cumulativeFlow = this.cumulativeFlow;

    // The columns come from the sprint's agile board, sorted and limited to visible ones. This
    // list order becomes index 0 to n-1 for names, colors and counts alike.
    final List<Entity> columns = Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(cumulativeFlow, "sprint"), "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(cumulativeFlow, "sprint"), "agile"))).toListSequence();
    columnNames = ListSequence.fromList(columns).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, null);
      }
    }).toListSequence();
    columnColors = ListSequence.fromList(columns).select(new ISelector<Entity, IndexedPallete>() {
      public IndexedPallete select(Entity it) {
        // A missing colorIndex falls back to palette index 0.
        return IndexedPallete.getByIndex(PrimitiveAssociationSemantics.<Integer>get(it, "colorIndex", Integer.class, 0) != null ? PrimitiveAssociationSemantics.<Integer>get(it, "colorIndex", Integer.class, 0) : 0);
      }
    }).toListSequence();

    // The job is queued on the burndownJobProcessor bean at normal priority rather than run within
    // this call.
    Job loadCumulativeFlowJob = new CalculateCumulativeFlowJob(cumulativeFlow, loggedInUser, this, columns);
    loadCumulativeFlowJob.setProcessor(((BeanContainerAwareSingleThreadDelegatingJobProcessor)ServiceLocator.getBean("burndownJobProcessor")));
    loadCumulativeFlowJob.queue(Priority.normal);
  }

  @Override
  public void finishCalculation() {
    finishCalculation(this.cumulativeFlow);
  }

  @Override
  public void serialize() {
    ((CumulativeFlowImpl) DnqUtils.getPersistentClassInstance(cumulativeFlow, "CumulativeFlow")).serialize(this, cumulativeFlow);
  }

  /**
   * If another caller already registered data for this entity, that instance is reused and the new
   * one is discarded. start is called on whichever instance is in the map.
   */
  public static CumulativeFlowData startCalculation(Entity cumulativeFlow) {
    CumulativeFlowData data = new CumulativeFlowData(cumulativeFlow);
    final CumulativeFlowData currentData = CALCULATORS.putIfAbsent(cumulativeFlow, data);
    if (currentData != null) {
      data = currentData;
    }
    data.start();
    return data;
  }

  /**
   * Removing the entry lets the next startCalculation build a new instance;
   * CumulativeFlowImpl.reset calls this as well.
   */
  public static void finishCalculation(Entity cumulativeFlow) {
    CALCULATORS.remove(cumulativeFlow);
  }

  /**
   * Serializable payload: samples maps each day's epoch millis to a list of issue counts by column
   * index, alongside the two axis captions.
   */
  public static class Result implements Serializable {

    private final Map<Long, List<Integer>> samples;
    private final String xLabel;
    private final String yLabel;

    public Result(Map<Long, List<Integer>> samples, String xLabel, String yLabel) {
      this.samples = samples;
      this.xLabel = xLabel;
      this.yLabel = yLabel;
    }

    public Map<Long, List<Integer>> getSamples() {
      return samples;
    }

    public String getXLabel() {
      return xLabel;
    }

    public String getYLabel() {
      return yLabel;
    }
  }
}
