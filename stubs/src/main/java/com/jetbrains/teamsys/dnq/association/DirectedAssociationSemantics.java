// Stand-in for the dnq library: links kept on the source end only.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {

  public static void setToOne(Entity source, String linkName, Entity target) {
    if (target == null) {
      source.deleteLinks(linkName);
    } else {
      source.setLink(linkName, target);
    }
  }

  public static void createToMany(Entity source, String linkName, Entity target) {
    if (target != null) {
      source.addLink(linkName, target);
    }
  }

  public static void removeToMany(Entity source, String linkName, Entity target) {
    if (target != null) {
      source.deleteLink(linkName, target);
    }
  }

  public static void clearToMany(Entity source, String linkName) {
    source.deleteLinks(linkName);
  }
}
