/*
 * Static helpers that read, write and remove string settings in a Store, turning both names and
 * values into entries with the same string binding and passing a null transaction to every store
 * call.
 */
package jetbrains.exodus.textindex;

import jetbrains.exodus.database.impl.Bindings;
import jetbrains.exodus.database.impl.bindings.StringBinding;
import jetbrains.exodus.database.persistence.Store;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public class Settings {

    /**
     * Private constructor: the class only holds static methods.
     */
    private Settings() {
    }

    @Nullable
    public static String get(@NotNull final Store settingsStore, @NotNull final String name) {
        return StringBinding.entryToString(settingsStore.get(null, Bindings.stringToEntry(name)));
    }

    public static void set(@NotNull final Store settingsStore, @NotNull final String name, @NotNull final String setting) {
        settingsStore.put(null, Bindings.stringToEntry(name), Bindings.stringToEntry(setting));
    }

    public static void delete(@NotNull final Store settingsStore, @NotNull final String name) {
        settingsStore.delete(null, Bindings.stringToEntry(name));
    }
}
