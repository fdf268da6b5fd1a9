/*
 * Affected-versions field that, when it first creates its project field, lets it share the bundle
 * of the project's fix-versions field if that one already exists.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class IssueAffectedVersionsSubbliedField extends IssueVersionsSuppliedField {

    @Nullable
    public Entity getProjectField(Entity project, boolean create) {
        // The first lookup never creates, so an existing field is returned unchanged.
        Entity affectedField = super.getProjectField(project, false);
        if (EntityOperations.equals(affectedField, null)) {
            if (!create) {
                return null;
            }

            // we should link bundles for fix and affected versions fields
            affectedField = super.getProjectField(project, true);
            // The fix-versions field is only looked up, never created, so the two fields'
            // getProjectField methods do not call each other in a loop.
            Entity fixField = ((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(project, false);
            // Bundles are only shared when both fields are bundle-based project fields.
            if (DnqUtils._instanceOf(fixField, "BundleProjectCustomField") && DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
                Entity aF = DnqUtils.cast(affectedField, "BundleProjectCustomField");
                Entity fF = DnqUtils.cast(fixField, "BundleProjectCustomField");
                // Only a bundle that is new and unsaved, in other words just made for this field,
                // is removed and replaced by the fix field's bundle; a bundle that was already
                // saved is kept.
                if (EntityOperations.isNew(AssociationSemantics.getToOne(aF, "bundle"))) {
                    EntityOperations.remove(AssociationSemantics.getToOne(aF, "bundle"));
                    DirectedAssociationSemantics.setToOne(aF, "bundle", AssociationSemantics.getToOne(fF, "bundle"));
                }
            }
        }
        return affectedField;
    }

    public String getEmptyFieldText() {
        return "Unknown";
    }

}
