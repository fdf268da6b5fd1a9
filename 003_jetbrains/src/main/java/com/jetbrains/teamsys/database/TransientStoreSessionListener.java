package com.jetbrains.teamsys.database;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Flush and commit callbacks; every change set passed may be null, so implementations must check
 * it.
 */
public interface TransientStoreSessionListener {

    void commited(@Nullable Set<TransientEntityChange> changes);

    void flushed(@Nullable Set<TransientEntityChange> changes);
    
    void beforeFlush(@Nullable Set<TransientEntityChange> changes);

    void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changes);

}
