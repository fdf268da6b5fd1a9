/*
 * Rewrites the localized name and both direction labels of each issue link prototype that its
 * persistent class reports as translatable. Switching to the default locale clears all three
 * localized properties to null. Any other locale fills them from the SuppliedIssueLink entry found
 * by the prototype's stored name.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.SuppliedIssueLink;
import jetbrains.youtrack.localization.main.LocalizationController;

public class IssueLinkPrototypeTranslator implements ITranslator {

  public IssueLinkPrototypeTranslator() {
  }

  public void toLocale(Locale fromLocale, Locale locale) {
    // The filter delegates to IssueLinkPrototypeImpl.isTranslatableLink, so prototypes it rejects
    // keep whatever localized values they already hold.
    for (Entity linkPrototype : Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueLinkPrototypeImpl) DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(it, "IssueLinkPrototype")).isTranslatableLink(it);
      }
    })) {
      if (LocalizationController.isDefaultLocale(locale)) {
        PrimitiveAssociationSemantics.set(linkPrototype, "localizedName", null, String.class);
        PrimitiveAssociationSemantics.set(linkPrototype, "localizedSourceToTarget", null, String.class);
        PrimitiveAssociationSemantics.set(linkPrototype, "localizedTargetToSource", null, String.class);
      } else {
        // The stored name picks the SuppliedIssueLink whose texts are read for the target locale.
        // The same entry supplies all three properties.
        SuppliedIssueLink textProperties = SuppliedIssueLink.getByName((String) PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null));
        PrimitiveAssociationSemantics.set(linkPrototype, "localizedName", textProperties.getName(locale), String.class);
        PrimitiveAssociationSemantics.set(linkPrototype, "localizedTargetToSource", textProperties.getTargetToSource(locale), String.class);
        PrimitiveAssociationSemantics.set(linkPrototype, "localizedSourceToTarget", textProperties.getSourceToTarget(locale), String.class);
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
