/*
 * Reads identified items by id: get returns null when the item is absent, getNotNull throws
 * ItemNotFoundException instead, and getAllItems returns every item as a sequence.
 */
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.sequence.Sequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DAO<T extends IdItem> {

    @Nullable
    T get(String id);

    @NotNull
    T getNotNull(String id) throws ItemNotFoundException;

    Sequence<T> getAllItems();
}
