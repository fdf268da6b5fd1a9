// Stand-in for the dnq library: parent/child links (the child knows its parent; deleting the parent deletes the children).
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class AggregationAssociationSemantics {

  /**
   * child joins parent's parentToChild set (parent null: child leaves its parent).
   */
  public static void setManyToOne(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    if (parent == null) {
      ((TransientEntity) child).removeFromParent(parentToChildLinkName, childToParentLinkName);
    } else {
      ((TransientEntity) parent).addChild(parentToChildLinkName, childToParentLinkName, child);
    }
  }

  /**
   * parent's single child becomes child (child null: parent loses its child).
   */
  public static void setOneToOne(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    if (parent == null) {
      ((TransientEntity) child).removeFromParent(parentToChildLinkName, childToParentLinkName);
    } else if (child == null) {
      ((TransientEntity) parent).removeChild(parentToChildLinkName, childToParentLinkName);
    } else {
      ((TransientEntity) parent).setChild(parentToChildLinkName, childToParentLinkName, child);
    }
  }

  public static void createOneToMany(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    ((TransientEntity) parent).addChild(parentToChildLinkName, childToParentLinkName, child);
  }

  public static void removeOneToMany(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    ((TransientEntity) child).removeFromParent(parentToChildLinkName, childToParentLinkName);
  }

  public static void clearOneToMany(Entity parent, String parentToChildLinkName) {
    ((TransientEntity) parent).clearChildren(parentToChildLinkName);
  }

  public static Entity getParent(Entity child) {
    return child == null ? null : ((TransientEntity) child).getParent();
  }
}
