/*
 * Converts an entity id to and from a Berkeley DB tuple entry: a compressed type id followed by a
 * compressed local id, both in the Bindings format. Each instance is both a binding and a holder
 * of one id. TextIndexBindings keeps one empty instance for the conversions and wraps each id in a
 * new one before writing.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import jetbrains.exodus.database.BerkeleyDbEntityId;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.database.impl.Bindings;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

final class EntityIdKey extends TupleBinding {

    @NotNull
    private final EntityId _entityId;

    public EntityIdKey() {
        // Placeholder id so a binding instance holds a non-null value. The conversions read only
        // their arguments, never this field.
        _entityId = BerkeleyDbEntityId.EMPTY_ID;
    }

    public EntityIdKey(@NotNull final EntityId entityId) {
        _entityId = entityId;
    }

    @Override
    public Object entryToObject(@NotNull TupleInput ti) {
        final int entityTypeId = Bindings.readCompressedInt(ti);
        final long entitylocalId = Bindings.readCompressedLong(ti);
        return new EntityIdKey(new BerkeleyDbEntityId(entityTypeId, entitylocalId));
    }

    @Override
    public void objectToEntry(@NotNull Object object, @NotNull TupleOutput to) {
        final EntityIdKey entityIdKey = (EntityIdKey) object;
        Bindings.writeCompressedInt(to, entityIdKey._entityId.getTypeId());
        Bindings.writeCompressedLong(to, entityIdKey._entityId.getLocalId());
    }

    @NotNull
    public EntityId getEntityId() {
        return _entityId;
    }
}
