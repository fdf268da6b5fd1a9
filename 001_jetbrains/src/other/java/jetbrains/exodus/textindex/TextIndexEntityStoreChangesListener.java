/*
 * Keeps a text index in step with entity store sessions: on commit and on flush it takes the set
 * of changed entities and passes them to a TextIndexManager. Only entities whose type has entity
 * metadata in TextIndexMetaData are handled. Removed ones are deleted from the index and all
 * others are reindexed. The other session callbacks do nothing. Building the listener also starts
 * the manager when it is a TextIndexManagerBase.
 */
package jetbrains.exodus.textindex;

import java.util.Set;

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextIndexEntityStoreChangesListener implements TransientStoreSessionListener {

    @NotNull
    private final TextIndexMetaData _textIndexMetaData;
    @NotNull
    private final TextIndexManager _textIndexManager;

    public TextIndexEntityStoreChangesListener(@NotNull final TextIndexMetaData textIndexMetaData, @NotNull final TextIndexManager textIndexManager) {
        _textIndexMetaData = textIndexMetaData;
        _textIndexManager = textIndexManager;
        // The manager is started here, before any callback can reach indexDocument or
        // deleteDocument.
        if (textIndexManager instanceof TextIndexManagerBase) {
            ((TextIndexManagerBase) textIndexManager).start();
        }
    }

    public void commited(@Nullable Set<TransientEntityChange> changedEntities) {
        indexChanges(changedEntities);
    }

    public void flushed(@Nullable Set<TransientEntityChange> changedEntities) {
        indexChanges(changedEntities);
    }

    public void beforeFlush(@Nullable Set<TransientEntityChange> changedEntities) {
    }

    public void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changedEntities) {
    }

    public void afterConstraintsFail(@NotNull Set<DataIntegrityViolationException> exceptions) {
    }

    private void indexChanges(@Nullable final Set<TransientEntityChange> changedEntities) {
        // A null change set leaves the index untouched.
        if (changedEntities != null) {
            final Set<EntityId> deletedEntities = new HashSetDecorator<EntityId>();
            final Set<EntityId> entitiesToReindex = new HashSetDecorator<EntityId>();
            for (final TransientEntityChange change : changedEntities) {
                final TransientEntity entity = change.getTransientEntity();
                final String entityType = entity.getType();
                // Types without entity metadata are skipped, so their changes never reach the
                // manager.
                if (_textIndexMetaData.getEntityMetaData(entityType) != null) {
                    final EntityId id = entity.getId();
                    if (change.getChangeType() == EntityChangeType.REMOVE) {
                        deletedEntities.add(id);
                    } else {
                        entitiesToReindex.add(id);
                    }
                }
            }
            // Ids found in both sets are only deleted: an entity updated and then removed in the
            // same set gets one deleteDocument call and no reindex. The sets also collapse
            // repeated changes of one entity into a single call.
            for (final EntityId id : entitiesToReindex) {
                if (!deletedEntities.contains(id)) {
                    _textIndexManager.indexDocument(id, true);
                }
            }
            // Deletes run after all reindexing for this change set.
            for (EntityId id : deletedEntities) {
                _textIndexManager.deleteDocument(id);
            }
        }
    }
}
