// Stand-in for the entity store library: what happened to one entity in a committed or flushed session.
package jetbrains.exodus.database;

import java.util.Map;
import java.util.Set;

public class TransientEntityChange {
  private final TransientChangesTracker changesTracker;
  private final TransientEntity transientEntity;
  private final Set<String> changedProperties;
  private final Map<String, LinkChange> changedLinksDetailed;
  private final EntityChangeType changeType;
  private TransientEntity snapshotEntity;

  public TransientEntityChange(TransientChangesTracker changesTracker, TransientEntity transientEntity, Set<String> changedProperties, Map<String, LinkChange> changedLinksDetailed, EntityChangeType changeType) {
    this.changesTracker = changesTracker;
    this.transientEntity = transientEntity;
    this.changedProperties = changedProperties;
    this.changedLinksDetailed = changedLinksDetailed;
    this.changeType = changeType;
  }

  public TransientChangesTracker getChangesTracker() {
    return changesTracker;
  }

  public TransientEntity getTransientEntity() {
    return transientEntity;
  }

  /**
   * The entity as it was before the session changed it (null when no snapshot was taken).
   */
  public TransientEntity getSnaphotEntity() {
    return snapshotEntity;
  }

  public void setSnapshotEntity(TransientEntity snapshotEntity) {
    this.snapshotEntity = snapshotEntity;
  }

  public EntityChangeType getChangeType() {
    return changeType;
  }

  public Set<String> getChangedProperties() {
    return changedProperties;
  }

  public Map<String, LinkChange> getChangedLinksDetaled() {
    return changedLinksDetailed;
  }

  public String toString() {
    return changeType + ":" + transientEntity;
  }
}
