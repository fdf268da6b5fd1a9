/*
 * Removes links that point at custom fields whose prototype is missing, in two sweeps, and then
 * records the refactoring as applied. The first sweep drops such fields from each project's
 * "fields" links. The second sweep drops them from each CustomFieldPrototype's "instances" links.
 * Each sweep logs a per-entity count of removed links when it found any. One shared flag records
 * whether a sweep found nothing; it is reset between the sweeps, so each sweep reports its own "no
 * links" message.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixLinksToDeletedFields extends Refactoring {
    protected static Log log = LogFactory.getLog(RefactoringFixLinksToDeletedFields.class);

    public void apply(Entity metaDataEntity) {
        // A wrapper is used because the anonymous visitors can only capture effectively final
        // locals.
        final Wrappers._boolean noLinksToCorruptedFieldsDetected = new Wrappers._boolean(true);

        Sequence.fromIterable(QueryOperations.queryGetAll("Project")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity proj) {
                int badLinks = 0;
                // A field counts as corrupted when its own "prototype" link is null.
                for (Entity field : AssociationSemantics.getToMany(proj, "fields")) {
                    if (EntityOperations.equals(AssociationSemantics.getToOne(field, "prototype"), null)) {
                        // Only the project's side of the directed "fields" link is removed; the
                        // field entity itself is kept.
                        DirectedAssociationSemantics.removeToMany(proj, "fields", field);
                        noLinksToCorruptedFieldsDetected.value = false;
                        badLinks++;
                    }
                }
                // The per-project message is written only when at least one link was removed.
                if (badLinks > 0 && log.isInfoEnabled()) {
                    log.info("Project " + (String) PrimitiveAssociationSemantics.get(proj, "name", String.class, IssueFolderImpl.getNullName()) + " has " + badLinks + " links to corrupted custom fields.");
                }
            }
        });

        if (noLinksToCorruptedFieldsDetected.value && log.isInfoEnabled()) {
            log.info("Projects have no links to corrupted custom fields.");
        }
        // The flag is reset so the second message reflects only the prototype sweep.
        noLinksToCorruptedFieldsDetected.value = true;

        Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity prot) {
                int badLinks = 0;
                for (Entity field : AssociationSemantics.getToMany(prot, "instances")) {
                    if (EntityOperations.equals(AssociationSemantics.getToOne(field, "prototype"), null)) {
                        // The "instances" link is removed together with its "prototype" reverse
                        // end; the field entity is kept.
                        UndirectedAssociationSemantics.removeOneToMany(prot, "instances", "prototype", field);
                        noLinksToCorruptedFieldsDetected.value = false;
                        badLinks++;
                    }
                }
                if (badLinks > 0 && log.isInfoEnabled()) {
                    log.info("Prototype \"" + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prot, "CustomFieldPrototype")).getNameWithId(prot) + "\" has " + badLinks + " links to corrupted custom fields.");
                }
            }
        });

        if (noLinksToCorruptedFieldsDetected.value && log.isInfoEnabled()) {
            log.info("CustomFieldPrototypes have no links to corrupted custom fields.");
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }
}
