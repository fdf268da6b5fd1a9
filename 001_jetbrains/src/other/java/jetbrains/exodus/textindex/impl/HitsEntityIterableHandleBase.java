/*
 * Handle for search-result iterables that counts as expired once more than 60 seconds have passed
 * since it was created.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.database.EntityIterableType;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.impl.iterate.ConstantEntityIterableHandle;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("AbstractClassExtendsConcreteClass")
abstract class HitsEntityIterableHandleBase extends ConstantEntityIterableHandle {

    /**
     * The lifetime is in milliseconds, so 60000 is 60 seconds.
     */
    private static final long HITS_LIFE_DURATION = 60000L;

    private final long createdTicks;

    public HitsEntityIterableHandleBase(@Nullable final PersistentEntityStore store) {
        super(store, EntityIterableType.SEARCH_RESULTS);
        createdTicks = System.currentTimeMillis();
    }

    @Override
    public boolean isExpired() {
        // The comparison is strict. A handle created at time t is still valid at t+60000 and
        // expired at t+60001. It uses the wall clock, so clock changes shift expiry.
        return System.currentTimeMillis() - createdTicks > HITS_LIFE_DURATION;
    }
}
