// Stand-in for the entity store library: entities added to and removed from one link of an entity in a session.
package jetbrains.exodus.database;

import java.util.LinkedHashSet;
import java.util.Set;

public class LinkChange {
  private final String linkName;
  private Set<TransientEntity> addedEntities;
  private Set<TransientEntity> removedEntities;

  public LinkChange(String linkName) {
    this.linkName = linkName;
  }

  public String getLinkName() {
    return linkName;
  }

  public void addAdded(TransientEntity e) {
    if (removedEntities != null && removedEntities.remove(e)) {
      return;
    }
    if (addedEntities == null) {
      addedEntities = new LinkedHashSet<TransientEntity>();
    }
    addedEntities.add(e);
  }

  public void addRemoved(TransientEntity e) {
    if (addedEntities != null && addedEntities.remove(e)) {
      return;
    }
    if (removedEntities == null) {
      removedEntities = new LinkedHashSet<TransientEntity>();
    }
    removedEntities.add(e);
  }

  public Set<TransientEntity> getAddedEntities() {
    return addedEntities;
  }

  public Set<TransientEntity> getRemovedEntities() {
    return removedEntities;
  }

  public int getAddedEntitiesSize() {
    return addedEntities == null ? 0 : addedEntities.size();
  }

  public int getRemovedEntitiesSize() {
    return removedEntities == null ? 0 : removedEntities.size();
  }

  public String toString() {
    return linkName + ": +" + addedEntities + " -" + removedEntities;
  }
}
