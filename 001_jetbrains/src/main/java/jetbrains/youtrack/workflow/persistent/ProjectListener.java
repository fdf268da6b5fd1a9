/*
 * Reacts to events on project entities. When a project is added, every workflow whose autoAttach
 * property is true is attached to it, before constraints are checked. When an update changes the
 * project's "fields" link, each workflow rule attached to the project is tested for applicability
 * against the old and the new state. If a rule applied before but no longer applies, the update is
 * rejected with a localized error naming that rule.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectListener extends EntityAdapter<Entity> {

    public void addedSyncBeforeConstraints(final Entity added) {
        // The query has no source sequence (null), so it searches all Workflow entities; if none
        // has autoAttach set, nothing is attached.
        Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Workflow", new PropertyEqual("autoAttach", true)))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).attach(added, it);
            }
        });
    }

    @Override
    public void updatedSync(Entity old, Entity current) {
        // Only a change to "fields" can alter rule applicability here, so other project updates
        // skip the rule check.
        if (EntityOperations.hasChanges((TransientEntity) old, "fields")) {
            final Iterable<Entity> workflowRules = WorkflowRuleImpl.getAttached(old);
            for (final Entity rule : Sequence.fromIterable(workflowRules)) {
                // A rule passes if it was already inapplicable or is still applicable; only the
                // change from applicable to not applicable throws.
                if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isApplicable(old, rule) && !(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isApplicable(current, rule))) {
                    throw new LocalizedLogicException(new LocalizationObject("ProjectListener.Rule_{0}_has_been_disabled", new Object[]{PrimitiveAssociationSemantics.get(rule, "name", String.class, null)}));
                }
            }
        }
        // Reached only when no attached rule lost applicability.
        super.updatedSync(old, current);
    }

}
