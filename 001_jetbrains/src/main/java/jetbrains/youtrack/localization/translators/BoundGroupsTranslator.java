/*
 * Renames built-in user groups as one translator step, and reports its progress to the
 * localization controller. toLocale handles three groups in a fixed order. A failure on the
 * all-users group aborts the step with a LocalizedLogicException; failures on the new-users and
 * reporters groups are ignored. tryFindAndRename compares the localizedMsg text with the
 * target-locale text and refuses to reuse a name already held by a UserGroup. Otherwise it writes
 * the new name. getInLocale is overridden so a NullPointerException during lookup falls back to
 * the localizer's default message.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BoundGroupsTranslator extends BaseTranslator implements ITranslator {
  protected static Log log = LogFactory.getLog(BoundGroupsTranslator.class);

  public BoundGroupsTranslator() {
  }

  @Override
  public void toLocale(final Locale fromLocale, final Locale locale) {
    ((LocalizationController) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing groups.");
    // Passing true makes tryFindAndRename rename the allUsersGroup bean entity directly instead of
    // searching groups by name.
    if (!(tryFindAndRename("youtrack.group.all_users_name", "youtrack.group.all_users_description", locale, true))) {
      throw new LocalizedLogicException(new LocalizationObject("BoundGroupsTranslator.Cannot_rename_default_All_Users_group", new Object[0]));
    }
    // Return values are ignored here, so a name clash for these two groups is only logged.
    tryFindAndRename("youtrack.group.new_users_name", "youtrack.group.new_users_description", locale, false);
    tryFindAndRename("youtrack.group.reporters_name", "youtrack.group.reporters_description", locale, false);
  }

  /**
   * Returns true when nothing needs changing or the rename was applied. Returns false only when
   * another UserGroup already holds the target name. fromLocale is not used: the old name always
   * comes from localizedMsg.
   */
  protected boolean tryFindAndRename(String groupLocalizationId, final String groupDescriptionLocalizationId, final Locale locale, boolean allUsers) {
    final String nameInNewLocale = getInLocale(groupLocalizationId, locale);
    // If both lookups give the same string, the rename is skipped and still counted as success.
    if (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(groupLocalizationId, new Object[0]).equals(nameInNewLocale)) {
      if (log.isInfoEnabled()) {
        log.info("Name for group " + nameInNewLocale + " was the same as current. Skipping.");
      }
      return true;
    }
    // Uniqueness guard: any UserGroup already named with the target text makes the method log an
    // error and return false without writing anything.
    Entity existingGroup = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", nameInNewLocale)));
    if (!(EntityOperations.equals(existingGroup, null))) {
      if (log.isErrorEnabled()) {
        log.error("Cannot rename group." + "Because group with name '" + nameInNewLocale + "' already exists.");
      }
      return false;
    }
    if (allUsers) {
      Entity rootGroup = ((Entity) ServiceLocator.getBean("allUsersGroup"));
      PrimitiveAssociationSemantics.set(rootGroup, "name", nameInNewLocale, String.class);
    } else {
      // Every group whose name equals the trimmed current text gets the new name and a new
      // description. If no group matches, nothing changes but true is still returned. The
      // all-users branch above updates only the name.
      Sequence.fromIterable(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", getCurrentValue(groupLocalizationId)))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // The description is looked up again for each visited group; with several matches, each
          // one gets the same text.
          String newDescription = getInLocale(groupDescriptionLocalizationId, locale);
          PrimitiveAssociationSemantics.set(it, "description", newDescription, String.class);
          PrimitiveAssociationSemantics.set(it, "name", nameInNewLocale, String.class);
        }
      });
    }
    return true;
  }

  public int getOrdinal() {
    return 50;
  }

  @Override
  public String getInLocale(String id, Locale locale) {
    try {
      return super.getInLocale(id, locale);
    } catch (NullPointerException e) {
      return ((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg(id, new Object[0]);
    }
  }
}
