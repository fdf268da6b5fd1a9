/*
 * Marks an item that exposes a string key through getKey.
 */
package jetbrains.jetpass.api;

public interface KeyItem {
    String getKey();
}
