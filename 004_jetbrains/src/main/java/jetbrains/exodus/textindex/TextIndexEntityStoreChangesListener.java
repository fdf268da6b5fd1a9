/*
 * Turns the entity changes reported after a session flush into text-index updates. On flushed, it
 * keeps only changes to entity types that have text-index metadata and splits their ids into
 * removed and otherwise changed entities. It then reindexes the changed ones that were not also
 * removed, and afterwards deletes the removed ones through the index manager. The other session
 * callbacks do nothing.
 */
package jetbrains.exodus.textindex;

import java.util.Set;

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.entitystore.EntityId;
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

    public TextIndexEntityStoreChangesListener(@NotNull final TextIndexMetaData textIndexMetaData,
                                               @NotNull final TextIndexManager textIndexManager) {
        _textIndexMetaData = textIndexMetaData;
        _textIndexManager = textIndexManager;
        // The manager is started here only when it is a TextIndexManagerBase; other manager types
        // are used as given.
        if (textIndexManager instanceof TextIndexManagerBase) {
            ((TextIndexManagerBase) textIndexManager).start();
        }
    }

    @Override
    public void flushed(@Nullable final Set<TransientEntityChange> changedEntities) {
        indexChanges(changedEntities);
    }

    @Override
    public void beforeFlush(@Nullable final Set<TransientEntityChange> changedEntities) {
    }

    @Override
    public void beforeFlushAfterConstraintsCheck(@Nullable final Set<TransientEntityChange> changedEntities) {
    }

    @Override
    public void afterConstraintsFail(@NotNull final Set<DataIntegrityViolationException> exceptions) {
    }

    /**
     * The id sets remove duplicates, so an entity that appears in several changes is indexed or
     * deleted once; a null change set does nothing.
     */
    private void indexChanges(@Nullable final Set<TransientEntityChange> changedEntities) {
        if (changedEntities != null) {
            final Set<EntityId> deletedEntities = new HashSetDecorator<EntityId>();
            final Set<EntityId> entitiesToReindex = new HashSetDecorator<EntityId>();
            for (final TransientEntityChange change : changedEntities) {
                final TransientEntity entity = change.getTransientEntity();
                final String entityType = entity.getType();
                // Changes to types without entity metadata are skipped, so only configured types
                // ever reach the index.
                if (_textIndexMetaData.getEntityMetaData(entityType) != null) {
                    final EntityId entityId = entity.getId();
                    if (change.getChangeType() == EntityChangeType.REMOVE) {
                        deletedEntities.add(entityId);
                    } else {
                        entitiesToReindex.add(entityId);
                    }
                }
            }
            for (final EntityId id : entitiesToReindex) {
                // An id that is both changed and removed, for example updated and then deleted in
                // the same flush, lands in both sets and is only deleted, never reindexed.
                if (!deletedEntities.contains(id)) {
                    _textIndexManager.indexDocument(id, true);
                }
            }
            // Deletions run only after all reindexing calls have been made.
            for (final EntityId id : deletedEntities) {
                _textIndexManager.deleteDocument(id);
            }
        }
    }
}
