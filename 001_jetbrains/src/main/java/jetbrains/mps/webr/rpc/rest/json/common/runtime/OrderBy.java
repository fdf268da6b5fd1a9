/*
 * Immutable pair of a property name and a SortOrder, rendered as one entry of the orderBy
 * parameter.
 */
package jetbrains.mps.webr.rpc.rest.json.common.runtime;

/**
 * One orderBy entry: a property name and a sort order. toString gives the form sent in the
 * orderBy parameter, e.g. "name", "name asc" or "name desc".
 */
public class OrderBy {
  private final String name;
  private final SortOrder order;

  public OrderBy(String name, SortOrder order) {
    this.name = name;
    this.order = order;
  }

  @Override
  public String toString() {
    // A null order is written like DEFAULT, as the name alone; ("name", DESC) gives "name desc".
    if (order == null || order == SortOrder.DEFAULT) {
      return name;
    }
    return name + " " + order.getKeyword();
  }
}
