/*
 * Receives added, updated and removed callbacks, each given the Event that describes the change.
 */
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.event.Event;

/**
 * Receives the events applied to the items of one DAO.
 */
public interface Listener<T extends IdItem> {

    void added(Event event);

    void updated(Event event);

    void removed(Event event);
}
