/*
 * Reports a missing item with a message such as "User with id 42 not found".
 */
package jetbrains.jetpass.dao.api;

public class ItemNotFoundException extends DataAccessException {

    public ItemNotFoundException(String itemType, String id) {
        super(itemType + " with id " + id + " not found");
    }
}
