/*
 * Gives the built-in estimation and spent-time custom field prototypes a name for the target
 * locale by setting or clearing their localizedName property, and leaves the stored name as it is.
 * A prototype is picked by comparing its stored name with the default-locale message for each key.
 * The second check also requires AgileImpl.isEstimationField to accept the prototype.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.localization.main.LocalizationController;

public class ExistingTimeTrackingTranslator extends BaseTranslator implements ITranslator {

  public ExistingTimeTrackingTranslator() {
  }

  public void toLocale(Locale fromLocale, Locale locale) {
    LocalizationController localizationController = (LocalizationController) ServiceLocator.getBean("localizationController");
    localizationController.setTranslationStatus("Processing time tracking fields.");
    // Both names come from the default locale, not fromLocale, so which prototypes match does not
    // depend on the locale being left.
    String estimationsName = getInLocale("youtrack.timetracking.estimation", LocaleUtil.DEFAULT_LOCALE);
    String spentTimeName = getInLocale("youtrack.timetracking.spent_time", LocaleUtil.DEFAULT_LOCALE);
    for (Entity prototype : Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype"))) {
      if (((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).equals(estimationsName) && AgileImpl.isEstimationField(prototype)) {
        // For the default locale localizedName is cleared to null; for any other locale it is set
        // to the same key's message in the target locale.
        final String localizedName = LocalizationController.isDefaultLocale(locale) ? null : getInLocale("youtrack.timetracking.estimation", locale);
        PrimitiveAssociationSemantics.set(prototype, "localizedName", localizedName, String.class);
      }
      // Each prototype is tested against both names separately rather than with else, so one pass
      // covers both fields.
      if (((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).equals(spentTimeName) && AgileImpl.isEstimationField(prototype)) {
        final String localizedName = LocalizationController.isDefaultLocale(locale) ? null : getInLocale("youtrack.timetracking.spent_time", locale);
        PrimitiveAssociationSemantics.set(prototype, "localizedName", localizedName, String.class);
      }
    }
  }

  /**
   * Belongs to the persistent-data group (ordinal 50).
   */
  public int getOrdinal() {
    return ITranslator.PERSISTENT_DATA_TRANSLATOR_ORDINAL;
  }

}
