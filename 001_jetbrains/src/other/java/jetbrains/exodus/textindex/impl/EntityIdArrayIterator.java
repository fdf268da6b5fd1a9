/*
 * Iterates, in order, the first count entries of an id array supplied by the caller. It reports
 * that it needs no disposal.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;

import org.jetbrains.annotations.NotNull;

class EntityIdArrayIterator extends EntityIteratorBase {

    @NotNull
    private final EntityId[] ids;
    private final int count;
    private int i;

    EntityIdArrayIterator(@NotNull final EntityIterableBase iterable, @NotNull final EntityId[] ids, final int count) {
        super(iterable);
        // A count above the array length is rejected, while a count equal to the length is
        // allowed. For example, 5 ids with a count of 3 yield ids[0], ids[1] and ids[2].
        if (count > ids.length) {
            throw new IllegalArgumentException("count");
        }
        this.ids = ids;
        this.count = count;
        i = 0;
    }

    @Override
    protected boolean hasNextImpl() {
        return i < count;
    }

    @Override
    protected EntityId nextIdImpl() {
        // There is no bounds check here; callers rely on hasNextImpl returning true first.
        return ids[i++];
    }

    @Override
    public boolean shouldBeDisposed() {
        return false;
    }
}
