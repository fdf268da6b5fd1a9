/*
 * Gives names to the three slots of a tuple: a filter parameter, an Integer count and an Integer
 * index. Callers then read param(), count() and index() instead of _0 to _2.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class ParamCountIndex extends MultiTuple._3<FilterParam, Integer, Integer> {
  public ParamCountIndex() {
    super();
  }

  public ParamCountIndex(FilterParam param, Integer count, Integer index) {
    super(new Object[]{param, count, index});
  }

  /**
   * The one-argument forms store the value in the matching slot through the base _n setter and
   * return the base result, cast back to the slot type.
   */
  public FilterParam param(FilterParam value) {
    return (FilterParam) super._0(value);
  }

  public Integer count(Integer value) {
    return (Integer) super._1(value);
  }

  public Integer index(Integer value) {
    return (Integer) super._2(value);
  }

  public FilterParam param() {
    return (FilterParam) super._0();
  }

  public Integer count() {
    return (Integer) super._1();
  }

  public Integer index() {
    return (Integer) super._2();
  }

  /**
   * Copies all three slots from another tuple of the same shape through the base assign, and
   * returns the result as a ParamCountIndex.
   */
  public ParamCountIndex assignFrom(Tuples._3<FilterParam, Integer, Integer> from) {
    return (ParamCountIndex) super.assign(from);
  }
}
