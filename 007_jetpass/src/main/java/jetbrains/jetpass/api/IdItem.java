package jetbrains.jetpass.api;

/**
 * Identifiable item.
 */
public interface IdItem {

    /**
     * Returns unique id of the item. It should be immutable during the whole item lifetime and may be used to populate caches.
     *
     * @return unique item id.
     */
    String getId();
}
