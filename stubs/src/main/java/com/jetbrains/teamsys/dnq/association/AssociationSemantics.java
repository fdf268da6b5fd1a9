// Stand-in for the dnq library: reading links of entities.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;
import java.util.Set;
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

  /**
   * Targets of several links; the iterator is an EntityIteratorWithPropId telling which link each came through.
   */
  public static Iterable<Entity> getToMany(Entity e, Set<String> linkNames) {
    return e == null ? Collections.<Entity>emptyList() : e.getLinks(linkNames);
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

  public static EntityIterable getAddedLinks(TransientEntity e, Set<String> linkNames) {
    return e.getAddedLinks(linkNames);
  }

  public static EntityIterable getRemovedLinks(TransientEntity e, Set<String> linkNames) {
    return e.getRemovedLinks(linkNames);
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
