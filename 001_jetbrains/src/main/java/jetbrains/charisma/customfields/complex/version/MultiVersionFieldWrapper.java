/*
 * A multi-value bundle field wrapper that keeps all inherited behaviour except the list of
 * selectable values, which comes from the version rules in VersionsUtil.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class MultiVersionFieldWrapper extends MultiBundleFieldWrapper {
    public MultiVersionFieldWrapper(IssueContainer issue, Entity bpcf, CustomFieldType cft) {
        super(issue, bpcf, cft);
    }

    @Override
    public Iterable<Entity> getPossibleValues() {
        // The inherited field entity is handed over unchanged, so VersionsUtil alone decides which
        // versions may be chosen.
        return VersionsUtil.getPossibleValuesForVersionField(field);
    }
}
