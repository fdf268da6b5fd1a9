/*
 * Builds the date-filtered kind of filtered view. The filtered-view constructor runs on the same
 * entity, so name, parent, owner and the empty root expression are set first, and then the date
 * range is linked.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewWithDateFilterImpl extends IssueViewWithFilterImpl {
    @Override
    public void run() {
        DnqUtils.setPersistentClassInstance("IssueViewWithDateFilter", this);
    }

    public static Entity constructor(String name, Entity parent, Entity owner, Entity dateRange, Entity __id) {
        final Entity __this = EntityOperations.equals(__id, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueViewWithDateFilter") : __id;
        // Passing __this makes the parent constructor initialise this entity instead of creating a
        // separate IssueViewWithFilter.
        IssueViewWithFilterImpl.constructor(name, parent, owner, __this);
        DirectedAssociationSemantics.setToOne(__this, "datePeriod", dateRange);
        return __this;
    }
}
