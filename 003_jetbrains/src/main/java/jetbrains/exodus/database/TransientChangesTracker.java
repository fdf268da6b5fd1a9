/*
 * Declares the operations of a per-session record of changes to transient entities. Notification
 * methods such as entityAdded, linkSet, propertyChanged and blobChanged report each change, and
 * query methods return the changed entities, a change description per entity and detailed link and
 * property changes. It also exposes a queue of Runnable changes and a queue of Rollback actions.
 * markState together with wereChangesAfterMarkState lets a caller ask whether anything was
 * recorded since a checkpoint.
 */
package jetbrains.exodus.database;

import java.io.File;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransientChangesTracker {
    void markState();
    boolean wereChangesAfterMarkState();

    @NotNull Queue<Runnable> getChanges();
    boolean areThereChanges();

    Set<TransientEntityChange> getChangesDescription();
    TransientEntityChange getChangeDescription(TransientEntity entity);

    @NotNull Queue<TransientChangesTracker.Rollback> getRollbackChanges();
    void clear();

    @NotNull Set<TransientEntity> getChangedPersistentEntities();

    /**
     * Both detailed maps are keyed by link or property name and may be null for a given entity.
     */
    @Nullable Map<String, LinkChange> getChangedLinksDetailed(@NotNull TransientEntity entity);
    @Nullable Map<String, PropertyChange> getChangedPropertiesDetailed(@NotNull TransientEntity entity);

    /**
     * @return all entities which were changed in current session (persistent and transient)
     */
    @NotNull Set<TransientEntity> getChangedEntities();

    void entityAdded(@NotNull TransientEntity entity);

    void linkAdded(@NotNull TransientEntity source, @NotNull String linkName, @NotNull TransientEntity target, Set<TransientEntity> targets);

    void linkSet(@NotNull TransientEntity source, @NotNull String linkName, 
            @NotNull TransientEntity target, TransientEntity oldTarget);

    void entityDeleted(@NotNull TransientEntity entity);

    void linkDeleted(@NotNull TransientEntity source, @NotNull String linkName, @NotNull TransientEntity target);

    void linksDeleted(@NotNull TransientEntity source, @NotNull String linkName, Set<TransientEntity> targets);

    void propertyChanged(@NotNull TransientEntity entity, @NotNull String propertyName, 
            @Nullable Comparable oldVal, @NotNull Comparable newVal);

    void propertyDeleted(@NotNull TransientEntity entity, @NotNull String propertyName, @Nullable Comparable oldVal);

    void historyCleared(@NotNull String entityType);

    /**
     * blobChanged comes in two overloads, taking the new content either as a File or as a String
     * location.
     */
    void blobChanged(@NotNull TransientEntity entity, @NotNull String blobName, @NotNull File file);

    void blobChanged(@NotNull TransientEntity entity, @NotNull String blobName, @NotNull String location);

    void blobDeleted(@NotNull TransientEntity entity, @NotNull String blobName);

    /**
     * The actions queued by getRollbackChanges; each takes a deleteBlobsOnly flag from the caller.
     */
    interface Rollback {
        void rollback(boolean deleteBlobsOnly);
    }

    void dispose();
}
