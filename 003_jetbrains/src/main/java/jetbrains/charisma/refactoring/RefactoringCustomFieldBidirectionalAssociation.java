/*
 * Runs once per database as a migration: it sets the reverse "issue" link on every
 * CustomFieldInstance that an Issue holds through its "customFields" link. shouldApply reports
 * whether ApplicationMetaData still lacks a marker stored under NAME. apply visits every issue
 * that has custom field instances and calls setIssue for each. It then commits, saves the marker
 * and finally takes the thread back off the rule engine's ignore list, so the rule engine ignores
 * the thread for the whole walk.
 */
package jetbrains.charisma.refactoring;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCustomFieldBidirectionalAssociation extends Refactoring {

    /**
     * Key of the applied marker; shouldApply and apply both use it, so a new value would make
     * databases that already ran this migration run it again.
     */
    private static String NAME = "Refactor bidirectional association from issue to CustomFieldInstance";

    @Override
    public boolean shouldApply(final Entity ruleEvent) {
        return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ruleEvent, "ApplicationMetaData")).refactoringApplied(NAME, ruleEvent);
    }

    @Override
    public void apply(final Entity ruleEvent) {

        // Setting reverse associations without activating Rule Engine
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();

        // LinkNotNull limits the walk to issues with at least one customFields link; issues
        // without instances are never visited.
        Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkNotNull("customFields")))
                .visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        setIssue(it);
                    }
                });

        // Flushes all link updates before the marker is saved; no commit follows the marker inside
        // this method.
        DnqUtils.getCurrentTransientSession().intermediateCommit();

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ruleEvent, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, ruleEvent);

        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }

    /**
     * For each CustomFieldInstance in i's customFields, setManyToOne is given i as the single
     * side, so every instance's "issue" link ends up pointing back at i.
     */
    public void setIssue(final Entity i) {
        Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldInstance", AssociationSemantics.getToMany(i, "customFields"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                UndirectedAssociationSemantics.setManyToOne(i, "customFields", "issue", it);
            }
        });
    }

}
