/*
 * Deletes duplicate project custom fields, meaning fields of the same project that share one
 * prototype, and keeps the first match the query returns. apply walks a snapshot of all
 * ProjectCustomField entities and removes the extra copies found for each one, committing per
 * field. It then records the refactoring under NAME in ApplicationMetaData, and shouldApply checks
 * that record. The whole pass sits between addIgnoreThread and removeIgnoreThread calls on the
 * ruleEngine bean.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringDuplicateProjectCustomField extends Refactoring {

    /**
     * Key under which the applied state is both stored and looked up; it is fixed here and not
     * taken from getName().
     */
    private static String NAME = "Remove project Custom Fields Duplicates";
    public RefactoringDuplicateProjectCustomField() {
    }
    
    @Override
    public void apply(final Entity entity) {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
        // toListSequence fixes the list of fields before any removal, so entities deleted in
        // earlier iterations still appear in it.
        for (Entity projectCustomField : Sequence.fromIterable(new TreeKeepingEntityIterable(null, "ProjectCustomField", new QueryTree.GetAll())).toListSequence()) {
            // A removed field was already dropped as a duplicate while an earlier field's group
            // was processed, so that group needs no further work.
            if (EntityOperations.isRemoved(projectCustomField)) {
                continue;
            }
            List<Entity> badFields = new ArrayList<Entity>();
            final Entity prototype = AssociationSemantics.getToOne(projectCustomField, "prototype");
            // Keeps the owning project's fields that have the same prototype and skips the first.
            // Three matches put two in badFields; a single match leaves it empty.
            ListSequence.fromList(badFields).addSequence(Sequence.fromIterable(QueryOperations.skip((new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectCustomField, "project"), "fields")), "ProjectCustomField", new QueryTree.LinkEqual("prototype", prototype))), 1)));
            ListSequence.fromList(badFields).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                    EntityOperations.remove(it);
                }
            });
            // Each field's deletions are committed before the next field is read.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, entity);
        // A further commit persists the applied record.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
    
    @Override
    public boolean shouldApply(Entity entity) {
        return !(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).refactoringApplied(NAME, entity));
    }
}
