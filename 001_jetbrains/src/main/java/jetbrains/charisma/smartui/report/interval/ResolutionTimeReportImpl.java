/*
 * Defines an interval report whose intervals are driven by issue events. An interval opens on an
 * ADD event that EventMethods.isIssueEvent accepts, or when the resolved property changes from a
 * non-null value; it closes when resolved is set from null. run registers this instance under the
 * ResolutionTimeReport type, and the static constructor fetches the instance stored under that
 * name to create a new entity.
 */
package jetbrains.charisma.smartui.report.interval;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ResolutionTimeReportImpl extends AbstractIntervalReportImpl {
    private static String __ENTITY_TYPE__ = "ResolutionTimeReport";
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__,this);
    }
    protected Entity _constructor(String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        return entity;
    }
    protected boolean isInEvent(final Event event, final Entity eventsUnit) {
        Entity type = event.getType();
        // Because && binds tighter than ||, either branch alone makes an in event.
        return EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get()) &&
               "resolved".equals(event.getMemberName()) && event.getOldPropertyValue() != null ||
               EntityOperations.equals(type, EventTypeImpl.ADD.get()) && EventMethods.isIssueEvent(event.getPersistentEvent(), false);
    }

    protected boolean isOutEvent(final Event event, final Entity eventsUnit) {
        return EntityOperations.equals(event.getType(), EventTypeImpl.MODIFY_PROPERTY.get()) && "resolved".equals(event.getMemberName()) && event.getOldPropertyValue() == null;
    }
    public static Entity constructor() {
        return ((ResolutionTimeReportImpl)DnqUtils.getPersistentClassInstance(null,__ENTITY_TYPE__)) ._constructor(__ENTITY_TYPE__);
    }
}
