/*
 * Registers the shared handler for "IssueViewRules" entities and builds one such entity that ties
 * one owner to one view. The view side is an aggregation, so the rule entity is held as a part of
 * that view.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewRulesImpl extends BasePersistentClassImpl {
    public void run() {
        DnqUtils.setPersistentClassInstance("IssueViewRules", this);
    }

    protected static Entity constructor(Entity owner, Entity view, Entity __id) {
        // When __id is null, a new entity is created in the current transient session. Otherwise
        // the given entity is initialised in place and returned.
        final Entity __this = EntityOperations.equals(__id, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueViewRules") : __id;
        UndirectedAssociationSemantics.setManyToOne(owner, "issueViewRules", "owner", __this);
        AggregationAssociationSemantics.setManyToOne(view, "rules", "view", __this);
        return __this;
    }
}
