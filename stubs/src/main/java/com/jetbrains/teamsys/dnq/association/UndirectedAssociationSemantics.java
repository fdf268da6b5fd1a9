// Stand-in for the dnq library: links kept on both ends.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class UndirectedAssociationSemantics {

  /**
   * many.manyToOne = one, and many joins one's oneToMany (one null: many leaves its old one).
   */
  public static void setManyToOne(Entity one, String oneToManyLinkName, String manyToOneLinkName, Entity many) {
    ((TransientEntity) many).setManyToOne(manyToOneLinkName, oneToManyLinkName, one);
  }

  public static void createOneToMany(Entity one, String oneToManyLinkName, String manyToOneLinkName, Entity many) {
    ((TransientEntity) many).setManyToOne(manyToOneLinkName, oneToManyLinkName, one);
  }

  public static void removeOneToMany(Entity one, String oneToManyLinkName, String manyToOneLinkName, Entity many) {
    ((TransientEntity) one).removeOneToMany(manyToOneLinkName, oneToManyLinkName, many);
  }

  public static void clearOneToMany(Entity one, String oneToManyLinkName, String manyToOneLinkName) {
    ((TransientEntity) one).clearOneToMany(manyToOneLinkName, oneToManyLinkName);
  }

  public static void setOneToOne(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    ((TransientEntity) e1).setOneToOne(e1Toe2LinkName, e2Toe1LinkName, e2);
  }

  public static void createManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    ((TransientEntity) e1).createManyToMany(e1Toe2LinkName, e2Toe1LinkName, e2);
  }

  public static void removeManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    e1.deleteLink(e1Toe2LinkName, e2);
    e2.deleteLink(e2Toe1LinkName, e1);
  }

  public static void clearManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName) {
    ((TransientEntity) e1).clearManyToMany(e1Toe2LinkName, e2Toe1LinkName);
  }
}
