/*
 * Callbacks around a transient store session's flush and commit; beforeFlush,
 * beforeFlushAfterConstraintsCheck and flushed receive the change set, which may be null.
 */
package jetbrains.exodus.database;

import java.util.Set;

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransientStoreSessionListener {

    /**
     * These default bodies do nothing, so implementers need to supply only the three abstract
     * methods.
     */
    default void commited(@Nullable Set<TransientEntityChange> changes) {
    }

    void flushed(@Nullable Set<TransientEntityChange> changes);
    
    void beforeFlush(@Nullable Set<TransientEntityChange> changes);

    void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changes);

    default void afterConstraintsFail(@NotNull Set<DataIntegrityViolationException> exceptions) {
    }

}
