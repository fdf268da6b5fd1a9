/*
 * Abstract holder for the filter parameters found for one group, with a total and a flag for
 * whether a queried parameter is among them. calculate does nothing and isCalculated reports true
 * unless a subclass overrides them. Subclasses supply loadMore(boolean), which the no-argument
 * loadMore calls with true.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Set;

public abstract class FilterParams {
  protected Set<FilterParam> foundParams;
  protected FilterParamsCalculator filterParamsCalculation;
  private int total;
  private boolean hasQueriedInFound;

  protected FilterParams() {
  }

  public FilterParams(Set<FilterParam> foundParams) {
    this.foundParams = foundParams;
  }

  public void setFilterParamsCalculation(FilterParamsCalculator filterParamsCalculation) {
    this.filterParamsCalculation = filterParamsCalculation;
  }

  public Set<FilterParam> getFoundParams() {
    // Returns the stored set itself, so callers see and share its contents.
    return foundParams;
  }

  public void setHasQueriedInFound(boolean hasQueriedInFound) {
    this.hasQueriedInFound = hasQueriedInFound;
  }

  public boolean getHasQueriedInFound() {
    return hasQueriedInFound;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public void calculate() {
  }

  public boolean isCalculated() {
    return true;
  }

  /**
   * Loads the next limited batch of values.
   */
  public void loadMore() {
    loadMore(true);
  }

  /**
   * Loads more values: a limited batch, or all of them when limited is false.
   */
  public abstract void loadMore(boolean limited);

}
