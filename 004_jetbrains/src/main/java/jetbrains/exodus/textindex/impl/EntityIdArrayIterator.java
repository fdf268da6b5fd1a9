/*
 * Iterator over the first count entity ids of an array, used to hand out sorted search results. It
 * never needs disposing.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;

import org.jetbrains.annotations.NotNull;

class EntityIdArrayIterator extends EntityIteratorBase {

    @NotNull
    private final EntityId[] ids;
    private final int count;
    private int i;

    EntityIdArrayIterator(@NotNull final EntityIterableBase iterable,
                          @NotNull final EntityId[] ids, int count) {
        super(iterable);
        // The count may be smaller than the array, as search results leave trailing slots unused;
        // for example, ids of length 5 with count 3 yield ids[0], ids[1] and ids[2], while a count
        // of 6 is rejected.
        if (count > ids.length) {
            throw new IllegalArgumentException("count");
        }
        this.ids = ids;
        this.count = count;
        this.i = 0;
    }

    protected boolean hasNextImpl() {
        return i < count;
    }

    protected EntityId nextIdImpl() {
        return ids[i++];
    }

    @Override
    public boolean shouldBeDisposed() {
        return false;
    }
}
