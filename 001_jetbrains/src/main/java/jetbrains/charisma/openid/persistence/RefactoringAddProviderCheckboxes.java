/*
 * A one-time data migration that switches on the first five OpenID provider descriptors in the
 * global settings. It then records itself as applied in the metadata entity, under the name that
 * getName returns.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddProviderCheckboxes extends Refactoring {

  /**
   * Used as the refactoring's name both by getName and when the refactoring is marked as applied.
   */
  private static final String ORIGINAL_FQ_NAME = "jetbrains.charisma.openid.persistence: add 5 default checkboxes to selected openid providers list";

  public String getName() {
    return ORIGINAL_FQ_NAME;
  }

  public void apply(Entity metaInf) {
    Entity settings = OpenIdSettingsImpl.getGlobal();
    Entity descriptor = null;
    // Creates or reuses the descriptors with ids 0 to 4 and links each one as enabled in the
    // global settings.
    for (int i = 0; i < 5; i++) {
      descriptor = OpenIdProviderDescriptorImpl.getOrCreate(i);
      // Links the descriptor to the settings through the to-many enabledDescriptors association.
      DirectedAssociationSemantics.createToMany(settings, "enabledDescriptors", descriptor);
    }
    ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(metaInf, "ApplicationMetaData")).saveAsAppliedRefactoring(ORIGINAL_FQ_NAME, metaInf);
  }

}
