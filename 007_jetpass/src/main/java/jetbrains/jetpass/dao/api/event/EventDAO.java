/*
 * A DAO over Event items with no operations beyond the inherited lookups.
 */
package jetbrains.jetpass.dao.api.event;

import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.dao.api.DAO;

public interface EventDAO extends DAO<Event> {
}
