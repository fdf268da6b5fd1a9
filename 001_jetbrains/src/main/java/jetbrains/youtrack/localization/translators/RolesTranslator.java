/*
 * Renames the five built-in roles for the target locale and sets their descriptions. For each role
 * key it first looks for a Role already named with that key's target-locale message, and if one
 * exists the role is left untouched. Otherwise it looks for a Role named with the key's
 * localizedMsg message, renames it to the target-locale message, and stores the target-locale
 * description as a blob. A role found under neither name only produces a warning.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RolesTranslator implements ITranslator {

  /**
   * Maps each built-in role message key to its description key. The key decides the role name to
   * search for, and the value decides the description text to write.
   */
  private static Map<String, String> roleIdToDescriptionId = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(),
    "youtrack.role.admin",
    "youtrack.role.developer",
    "youtrack.role.reporter",
    "youtrack.role.project_admin",
    "youtrack.role.observer"
  ).withValues(
    "youtrack.role.admin.description",
    "youtrack.role.developer.description",
    "youtrack.role.reporter.description",
    "youtrack.role.project_admin.description",
    "youtrack.role.observer.description"
  );

  protected static Log log = LogFactory.getLog(RolesTranslator.class);

  public RolesTranslator() {
  }

  public void toLocale(Locale fromLocale, Locale locale) {
    for (IMapping<String, String> roleAndDescription : MapSequence.fromMap(roleIdToDescriptionId)) {
      // getFirst returns only the first Role with that name, so any further roles with the same
      // name are not examined.
      Entity existingTranslatedRole =
              QueryOperations.getFirst((QueryOperations.query(null, "Role", new PropertyEqual(
                "name", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(roleAndDescription.key(), locale))
              )));
      if (EntityOperations.equals(existingTranslatedRole, null)) {
        // The fallback search uses localizedMsg, which takes no locale argument, so fromLocale
        // plays no part in finding the role to rename.
        Entity existingNotTranslatedRole =
                QueryOperations.getFirst((QueryOperations.query(null, "Role", new PropertyEqual(
                  "name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(roleAndDescription.key()))
                )));
        if (!EntityOperations.equals(existingNotTranslatedRole, null)) {
          PrimitiveAssociationSemantics.set(existingNotTranslatedRole, "name", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(roleAndDescription.key(), locale), String.class);
          PrimitiveAssociationSemantics.setBlob(existingNotTranslatedRole, "description", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(roleAndDescription.value(), locale));
        } else {
          if (log.isWarnEnabled())
            log.warn("Not found role for " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(roleAndDescription.key()));
        }
      }
    }
  }

  public int getOrdinal() {
    return ITranslator.PERSISTENT_DATA_TRANSLATOR_ORDINAL;
  }

}
