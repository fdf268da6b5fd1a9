/*
 * Picks the category for an event: the first configured category whose match accepts the event, or
 * a single shared DefaultCategory when none does.
 */
package jetbrains.charisma.eventDispatch;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.Event;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class EventCategorizer {
    private List<EventCategory> categories = ListSequence.fromList(new ArrayList<EventCategory>());
    private EventCategory defaultCategory = new DefaultCategory();

    public EventCategory getCategory(final Event event) {
        // List order decides when several categories accept the same event, as the many categories
        // matching Issue targets can.
        EventCategory category = ListSequence.fromList(categories).where(new IWhereFilter<EventCategory>() {
            public boolean accept(EventCategory cat) {
                return cat.match(event);
            }
        }).first();
        if (category == null) {
            return defaultCategory;
        }
        return category;
    }

    public void setCategories(List<EventCategory> categories) {
        // Appends instead of replacing, so calling this twice keeps the earlier entries first and
        // can hold the same category twice.
        ListSequence.fromList(this.categories).addSequence(ListSequence.fromList(categories));
    }
}
