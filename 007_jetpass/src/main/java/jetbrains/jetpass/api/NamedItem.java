/*
 * An IdItem that also exposes a name string.
 */
package jetbrains.jetpass.api;

public interface NamedItem extends IdItem {
    String getName();
}
