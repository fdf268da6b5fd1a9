// Stand-in for the dnq library: order of the members of an ordered to-many link, kept in an integer property.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class OrderedAssociationSemantics {

  /**
   * Whether left stands after right (an unset order counts as nullOrder).
   */
  public static boolean compare(Entity left, Entity right, String orderPropertyName, int nullOrder) {
    return order(left, orderPropertyName, nullOrder) > order(right, orderPropertyName, nullOrder);
  }

  /**
   * Exchanges the positions of two members.
   */
  public static void swap(Entity left, Entity right, String orderPropertyName) {
    Comparable leftOrder = left.getProperty(orderPropertyName);
    PrimitiveAssociationSemantics.set(left, orderPropertyName, right.getProperty(orderPropertyName));
    PrimitiveAssociationSemantics.set(right, orderPropertyName, leftOrder);
  }

  private static int order(Entity e, String orderPropertyName, int nullOrder) {
    Comparable order = e.getProperty(orderPropertyName);
    return order instanceof Number ? ((Number) order).intValue() : nullOrder;
  }
}
