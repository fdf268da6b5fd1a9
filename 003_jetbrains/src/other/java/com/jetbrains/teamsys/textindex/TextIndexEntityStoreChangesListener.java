/*
 * Turns entity changes reported at commit or flush into updates of the text index. Changes are
 * first sorted into two sets of entity ids, removed entities and all other changes, skipping
 * entity types that have no text-index metadata. Entities to reindex are indexed first, and
 * deletions run afterwards. The constructor also starts the index manager when it is a
 * TextIndexManagerBase.
 */
package com.jetbrains.teamsys.textindex;

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextIndexEntityStoreChangesListener implements TransientStoreSessionListener {
  @NotNull private final TextIndexMetaData _textIndexMetaData;
  @NotNull private final TextIndexManager _textIndexManager;

  public TextIndexEntityStoreChangesListener(@NotNull TextIndexMetaData textIndexMetaData, @NotNull TextIndexManager textIndexManager) {
    _textIndexMetaData = textIndexMetaData;
    _textIndexManager = textIndexManager;
    // Only managers extending TextIndexManagerBase are started here; any other manager is used as
    // passed in.
    if (textIndexManager instanceof TextIndexManagerBase)
      ((TextIndexManagerBase)textIndexManager).start();
  }

  public void commited(@Nullable final Set<TransientEntityChange> changedEntities) {
    indexChanges(changedEntities);
  }

  public void flushed(@Nullable final Set<TransientEntityChange> changedEntities) {
    indexChanges(changedEntities);
  }

  public void beforeFlush(@Nullable final Set<TransientEntityChange> changedEntities) {
  }

  public void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changedEntities) {
  }
  
  private void indexChanges(@Nullable final Set<TransientEntityChange> changedEntities) {
    // A null change set means there is nothing to index.
    if (changedEntities == null)
      return;

    // Sets merge repeated changes, so an entity changed several times in one batch is handled
    // once.
    final Set<EntityId> deletedEntities = new HashSetDecorator<EntityId>();
    final Set<EntityId> entitiesToReindex = new HashSetDecorator<EntityId>();

    for (final TransientEntityChange change : changedEntities) {
      final TransientEntity entity = change.getTransientEntity();
      final String entityType = entity.getType();
      // Only entity types registered in the text index metadata are indexed.
      if (_textIndexMetaData.getEntityMetaData(entityType) == null)
        continue;
      final EntityId entityId = entity.getId();
      if (change.getChangeType() == EntityChangeType.REMOVE)
        deletedEntities.add(entityId);
      else
        entitiesToReindex.add(entityId);
    }

    for (final EntityId id : entitiesToReindex) {
      // An entity updated and then removed in the same batch is in both sets, so it is not
      // reindexed and is only deleted below.
      if (!deletedEntities.contains(id))
        _textIndexManager.indexDocument(id, true);
    }

    for (final EntityId id : deletedEntities)
      _textIndexManager.deleteDocument(id);
  }

}
