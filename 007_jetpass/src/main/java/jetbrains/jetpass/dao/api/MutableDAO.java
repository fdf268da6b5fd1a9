package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;

/**
 * Data access object that is able to persist changes to entity.
 *
 * @param <T> type of the item - DAO works with
 */
public interface MutableDAO<T extends IdItem> extends DAO<T> {

    /**
     * Create new entity
     *
     * @param item entity to create
     * @return created entity
     * @throws DataAccessException if entity cannot be created.
     */
    T create(T item) throws DataAccessException;

    /**
     * Update existing entity with the new field values.
     * Entities are not identified by the objects, but by unique
     * entity id, included to the update object. Instances of the same
     * entity may exist in the application while it stores only one
     * instance for specified id.
     *
     * @param id id of the entity to update
     * @param item item containing new field values
     * @throws DataAccessException if entity cannot be updated
     */
    void update(String id, T item) throws DataAccessException;

    /**
     * Delete entity that has specified id.
     *
     * @param id entity id
     * @throws DataAccessException if entity cannot be deleted
     */
    void delete(String id) throws DataAccessException;

    /**
     * Add data access listener that will be notified after successful changes to the entities.
     *
     * @param listener instance to add as listener
     */
    void addListener(Listener<T> listener);

    /**
     * Remove data access listener.
     *
     * @param listener instance to remove.
     */
    void removeListener(Listener<T> listener);
}
