/*
 * Stores an entity id as a tuple: the type id as a compressed int, then the local id as a
 * compressed long. Type 3 with local id 300 gives the bytes 3, 17, 44. Decoding reads both parts
 * in that same order and wraps a new BerkeleyDbEntityId.
 */
package com.jetbrains.teamsys.database.impl;

import jetbrains.exodus.database.BerkeleyDbEntityId;
import jetbrains.exodus.entitystore.EntityId;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

public class EntityIdBinding extends TupleBinding {
  @NotNull
  private final EntityId _entityId;

  /**
   * This no-argument form holds EMPTY_ID. Shared codec instances are built this way, and decoding
   * never reads their own id.
   */
  public EntityIdBinding() {
    _entityId = BerkeleyDbEntityId.EMPTY_ID;
  }

  public EntityIdBinding(@NotNull final EntityId id) {
    _entityId = id;
  }

  public Object entryToObject(@NotNull final TupleInput tupleInput) {
    int entityTypeId = Bindings.readCompressedInt(tupleInput);
    long entityLocalId = Bindings.readCompressedLong(tupleInput);
    return new EntityIdBinding(new BerkeleyDbEntityId(entityTypeId, entityLocalId));
  }

  public void objectToEntry(@NotNull final Object object, @NotNull final TupleOutput tupleOutput) {
    final EntityIdBinding val = (EntityIdBinding) object;
    final EntityId id = val._entityId;
    Bindings.writeCompressedInt(tupleOutput, id.getTypeId());
    Bindings.writeCompressedLong(tupleOutput, id.getLocalId());
  }

  @NotNull
  public EntityId getEntityId() {
    return _entityId;
  }
}
