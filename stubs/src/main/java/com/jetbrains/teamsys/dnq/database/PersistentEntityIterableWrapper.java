// Stand-in for the dnq library: a persistent store's iterable seen as the entities of the thread's transient session.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PersistentEntityIterableWrapper implements Iterable<Entity> {
  private final EntityIterable source;

  public PersistentEntityIterableWrapper(EntityIterable source) {
    this.source = source;
  }

  public EntityIterable getSource() {
    return source;
  }

  public Iterator<Entity> iterator() {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : source) {
      result.add(e instanceof TransientEntity || session == null ? e : session.getEntity(e.getId()));
    }
    return result.iterator();
  }
}
