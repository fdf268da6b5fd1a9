/*
 * Summarizes sprint progress as a JAXB "progress" element. A map from column entity to issue count
 * becomes one SprintStateProgress sample per entry plus a total of all counts. Both fields are
 * computed once in the map constructor, and the sample order follows the given map's iteration
 * order.
 */
package jetbrains.youtrack.agile.sprint.rest;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "progress")
@XmlType(name = "SprintProgress")
public class SprintProgress {

  /**
   * One sample per map entry, so an empty map yields an empty array and a total of 0.
   */
  @XmlElement(name = "sample")
  private SprintStateProgress[] sample;

  @XmlElement(name = "total")
  private int total;

  public SprintProgress() {
    // reflection
  }

  public SprintProgress(Map<Entity, Integer> progress) {
    this.sample = evalSample(progress);
    this.total = evalTotal(progress);
  }

  public SprintStateProgress[] getSample() {
    return this.sample;
  }

  public int getTotal() {
    return this.total;
  }

  /**
   * Selects a new SprintStateProgress for each key/value pair, collects them into a fresh
   * ArrayList, then copies that into a typed array with toGenericArray.
   */
  private SprintStateProgress[] evalSample(Map<Entity, Integer> progress) {
    return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<SprintStateProgress>(), MapSequence.fromMap(progress).select(new ISelector<IMapping<Entity, Integer>, SprintStateProgress>() {

      public SprintStateProgress select(final IMapping<Entity, Integer> it) {
        return new SprintStateProgress(it.key(), it.value());
      }
    }))).toGenericArray(SprintStateProgress.class);
  }

  private int evalTotal(Map<Entity, Integer> progress) {
    // A mutable int wrapper is used because the anonymous visitor cannot assign to a local
    // variable; e.g. counts 2, 5 and 0 add up to 7.
    final Wrappers._int sum = new Wrappers._int(0);
    Sequence.fromIterable(MapSequence.fromMap(progress).values()).visitAll(new IVisitor<Integer>() {

      public void visit(final Integer it) {
        sum.value += it;
      }
    });
    return sum.value;
  }
}
