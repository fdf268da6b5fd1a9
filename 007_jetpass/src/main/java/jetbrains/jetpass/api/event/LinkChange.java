package jetbrains.jetpass.api.event;

/**
 * Describes change in a link.
 */
public interface LinkChange extends Change {
    /**
     * Ids of removed items.
     *
     * @return ids of removed items.
     */
    Iterable<String> getRemovedItems();

    /**
     * Ids of added items.
     *
     * @return ids of added items.
     */
    Iterable<String> getAddedItems();
}
