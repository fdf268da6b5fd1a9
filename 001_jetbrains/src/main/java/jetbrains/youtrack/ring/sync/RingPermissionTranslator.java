/*
 * Runs when the locale changes. It re-sends to Hub each Permission that PermissionRingSyncAdapter
 * reports as already exported and skips those that have not been exported.
 */
package jetbrains.youtrack.ring.sync;

import java.util.Locale;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.youtrack.localization.translators.BaseTranslator;
import jetbrains.youtrack.localization.translators.ITranslator;

public class RingPermissionTranslator extends BaseTranslator implements ITranslator {
  @Override
  public void toLocale(Locale fromLocale, Locale tolocale) {
    for (Permission permission : Permission.values()) {
      if (PermissionRingSyncAdapter.get().isExported(permission)) {
        PermissionRingSyncAdapter.get().update(permission); //update permission in Hub
      }
    }
  }

  @Override
  public int getOrdinal() {
    return 200;
  }
}
