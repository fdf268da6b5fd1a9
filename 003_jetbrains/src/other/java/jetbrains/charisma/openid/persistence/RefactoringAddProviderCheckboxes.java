/*
 * Runs as a one-time data migration that enables the first five provider descriptors in the global
 * OpenID settings.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddProviderCheckboxes extends Refactoring {
  /**
   * The key under which the applied state is recorded; changing it would make the migration run
   * again.
   */
  private static final String ORIGINAL_FQ_NAME = "jetbrains.charisma.openid.persistence: add 5 default checkboxes to selected openid providers list";

  public RefactoringAddProviderCheckboxes() {
  }

  @Override
  public boolean shouldApply(final Entity entity) {
    // Applies only while ApplicationMetaData has no record under ORIGINAL_FQ_NAME; apply writes
    // that record, so a later run is skipped.
    boolean applied = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).refactoringApplied(ORIGINAL_FQ_NAME, entity);
    return !(applied);
  }

  @Override
  public void apply(final Entity entity) {
    // The settings and descriptors come from getGlobal and getOrCreate, which work in the caller's
    // session.
    Entity settings = OpenIdSettingsImpl.getGlobal();
    // Enables the descriptors with ids 0 through 4 and creates any that are missing.
    for (int i = 0; i < 5; i++) {
      DirectedAssociationSemantics.createToMany(settings, "enabledDescriptors", OpenIdProviderDescriptorImpl.getOrCreate(i));
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(ORIGINAL_FQ_NAME, entity);
  }
}
