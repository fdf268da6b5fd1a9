/*
 * Fix-versions field that, when it first creates its project field, lets it share the bundle of
 * the project's affected-versions field if that one already exists.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class IssueFixVersionsSuppliedField extends IssueVersionsSuppliedField {

    @Nullable
    public Entity getProjectField(Entity project, boolean create) {
        // Looked up first without creating; an existing field is returned without touching its
        // bundle.
        Entity fixField = super.getProjectField(project, false);
        if (EntityOperations.equals(fixField, null)) {
            if (!create) {
                return null;
            }

            // we should link bundles for fix and affected versions fields
            fixField = super.getProjectField(project, true);
            // The affected-versions field is looked up with create false, so its getProjectField
            // cannot come back here to create.
            Entity affectedField = ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(project, false);
            if (DnqUtils._instanceOf(fixField, "BundleProjectCustomField") && DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
                Entity fF = DnqUtils.cast(fixField, "BundleProjectCustomField");
                Entity aF = DnqUtils.cast(affectedField, "BundleProjectCustomField");
                // Only a bundle still new, made by the call above, is removed and replaced by the
                // affected field's bundle; a saved bundle stays in place.
                if (EntityOperations.isNew(AssociationSemantics.getToOne(fF, "bundle"))) {
                    EntityOperations.remove(AssociationSemantics.getToOne(fF, "bundle"));
                    DirectedAssociationSemantics.setToOne(fF, "bundle", AssociationSemantics.getToOne(aF, "bundle"));
                }
            }
        }
        return fixField;
    }

    public String getEmptyFieldText() {
        return "Unscheduled";
    }


}
