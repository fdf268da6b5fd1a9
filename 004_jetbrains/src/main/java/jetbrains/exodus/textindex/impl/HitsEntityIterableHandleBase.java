/*
 * Handle for search result iterables whose validity is bounded in time: it records its creation
 * time and reports itself expired after one minute.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.database.EntityIterableType;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.database.impl.iterate.ConstantEntityIterableHandle;

import org.jetbrains.annotations.Nullable;

abstract class HitsEntityIterableHandleBase extends ConstantEntityIterableHandle {

    private static final long HITS_LIFE_DURATION = 60 * 1000; // 1 minute

    private final long createdTicks;

    public HitsEntityIterableHandleBase(@Nullable final PersistentEntityStore store) {
        super(store, EntityIterableType.SEARCH_RESULTS);
        createdTicks = System.currentTimeMillis();
    }

    public boolean isExpired() {
        // For example, a handle created at 1000 ms is expired from 61001 ms on, since the age must
        // exceed 60000 ms, not equal it.
        return (System.currentTimeMillis() - createdTicks) > HITS_LIFE_DURATION;
    }
}
