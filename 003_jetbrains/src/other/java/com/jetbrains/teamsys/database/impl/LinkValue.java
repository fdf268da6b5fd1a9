/*
 * Stores a link as a tuple: the link id as a compressed int, then the target entity id in
 * EntityIdBinding's format. entryToObject must read the parts in that same order. Link id 5
 * pointing at type 3, local id 300 gives the bytes 5, 3, 17, 44.
 */
package com.jetbrains.teamsys.database.impl;

import jetbrains.exodus.database.BerkeleyDbEntityId;
import jetbrains.exodus.entitystore.EntityId;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

public class LinkValue extends TupleBinding {
  /**
   * Reused codec for the embedded entity id. Its own EMPTY_ID is never written, because
   * objectToEntry always wraps the link's id in a new binding.
   */
  private static final EntityIdBinding _entityIdBinding = new EntityIdBinding();
  @NotNull private final EntityId _entityId;
  private final int _linkId;

  public LinkValue() {
    _entityId = BerkeleyDbEntityId.EMPTY_ID;
    _linkId = 0;
  }

  public LinkValue(@NotNull final EntityId entityId, final int linkId) {
    _entityId = entityId;
    _linkId = linkId;
  }

  public Object entryToObject(@NotNull final TupleInput tupleInput) {
    int linkId = Bindings.readCompressedInt(tupleInput);
    final EntityIdBinding eib = (EntityIdBinding) _entityIdBinding.entryToObject(tupleInput);
    return new LinkValue(eib.getEntityId(), linkId);
  }

  public void objectToEntry(@NotNull final Object object, @NotNull final TupleOutput tupleOutput) {
    final LinkValue val = (LinkValue) object;
    Bindings.writeCompressedInt(tupleOutput, val._linkId);
    _entityIdBinding.objectToEntry(new EntityIdBinding(val._entityId), tupleOutput);
  }

  @NotNull
  public EntityId getEntityId() {
    return _entityId;
  }

  public int getLinkId() {
    return _linkId;
  }
}
