/*
 * Sets the application-wide maxExportItems property to 500, once, guarded by a marker keyed by
 * getName().
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringMaxExportItems extends Refactoring{
    @Override
    public boolean shouldApply(Entity metaDataRoot) {
        return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).refactoringApplied(getName(), metaDataRoot);
    }

    @Override
    public void apply(Entity metaDataRoot) {
        // Writes through ApplicationMetaDataImpl.getInstance() rather than metaDataRoot; only the
        // marker below is stored via metaDataRoot.
        PrimitiveAssociationSemantics.set(ApplicationMetaDataImpl.getInstance(), "maxExportItems", 500, Integer.class);
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataRoot);
    }
}
