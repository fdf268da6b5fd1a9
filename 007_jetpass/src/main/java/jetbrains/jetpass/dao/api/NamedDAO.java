/*
 * A DAO that also looks items up by name, either returning all matches as a sequence or only the
 * first, which may be null.
 */
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.sequence.Sequence;

import org.jetbrains.annotations.Nullable;

public interface NamedDAO<T extends NamedItem> extends DAO<T> {

    Sequence<T> getByName(String name);

    @Nullable
    T getFirstByName(String name);
}
