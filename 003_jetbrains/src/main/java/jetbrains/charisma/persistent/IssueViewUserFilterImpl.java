/*
 * Registers the handler for "IssueViewUserFilter" entities and builds one that points at a view
 * and owns a filter.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewUserFilterImpl extends BasePersistentClassImpl {
    public void run() {
        DnqUtils.setPersistentClassInstance("IssueViewUserFilter", this);
    }

    public static Entity constructor(Entity view, Entity filter, Entity __id) {
        // A null __id creates a new entity in the current transient session; otherwise the given
        // entity is filled in.
        final Entity __this = EntityOperations.equals(__id, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueViewUserFilter") : __id;
        DirectedAssociationSemantics.setToOne(__this, "view", view);
        // The filter is aggregated one-to-one, with its back link "userView" pointing here. The
        // view link is directed, so the view gets no reference back.
        AggregationAssociationSemantics.setOneToOne(__this, "filter", "userView", filter);
        return __this;
    }
}
