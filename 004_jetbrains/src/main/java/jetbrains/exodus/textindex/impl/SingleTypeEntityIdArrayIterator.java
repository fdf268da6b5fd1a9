/*
 * Yields the first count values of a long array, in array order, as persistent entity ids that all
 * share one type id.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;

import org.jetbrains.annotations.NotNull;

class SingleTypeEntityIdArrayIterator extends EntityIteratorBase {

    private final int typeId;
    @NotNull
    private final long[] ids;
    private final int count;
    private int i;

    SingleTypeEntityIdArrayIterator(@NotNull final EntityIterableBase iterable, final int typeId, @NotNull final long[] ids, final int count) {
        super(iterable);
        // count must not exceed the array length; slots from count onward are never read.
        if (count > ids.length) {
            throw new IllegalArgumentException("count");
        }
        this.typeId = typeId;
        this.ids = ids;
        this.count = count;
        this.i = 0;
    }

    @Override
    protected boolean hasNextImpl() {
        return i < count;
    }

    @Override
    protected EntityId nextIdImpl() {
        // Reads the current slot, then advances i; hasNextImpl bounds i to count.
        return new PersistentEntityId(typeId, ids[i++]);
    }

    @Override
    public boolean shouldBeDisposed() {
        // Reports that no disposal is needed, since it owns only the array and its position.
        return false;
    }
}
