// Stand-in for the dnq library: reading links of entities.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;

public class AssociationSemantics {

  public static Entity getToOne(Entity e, String linkName) {
    return e == null ? null : e.getLink(linkName);
  }

  public static Iterable<Entity> getToMany(Entity e, String linkName) {
    return e == null ? Collections.<Entity>emptyList() : e.getLinks(linkName);
  }

  public static long getToManySize(Entity e, String linkName) {
    if (e == null) {
      return 0;
    }
    return e instanceof TransientEntity ? ((TransientEntity) e).getLinksSize(linkName) : e.getLinks(linkName).size();
  }

  public static EntityIterable getAddedLinks(TransientEntity e, String linkName) {
    return e.getAddedLinks(linkName);
  }

  public static EntityIterable getRemovedLinks(TransientEntity e, String linkName) {
    return e.getRemovedLinks(linkName);
  }

  /**
   * The target a to-one link had before the session changed it.
   */
  public static Entity getOldValue(TransientEntity e, String linkName) {
    if (e == null) {
      return null;
    }
    EntityIterable removed = e.getRemovedLinks(linkName);
    if (removed != null && !(removed.isEmpty())) {
      return removed.getFirst();
    }
    EntityIterable added = e.getAddedLinks(linkName);
    if (added != null && !(added.isEmpty())) {
      return null;
    }
    return e.getLink(linkName);
  }
}
