/*
 * Indexes localizable field values in a filter key tree, using the words of each entity's
 * presentation text as keys. In a non-default locale, when the stored name differs from that
 * presentation ignoring case, the raw name is also indexed under the same tree key. Add and remove
 * test the same condition, so the extra entry is removed exactly when it was added.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

abstract public class LocalizableFieldValueInstaller<T extends Entity> extends OptionKeyInstaller<T> {
  public LocalizableFieldValueInstaller(String treeKey, boolean plural) {
    super(treeKey, plural);
  }

  @Override
  protected String getOption(T entity) {
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(entity, "LocalizableField")).getPresentation(entity);
  }

  @Override
  protected boolean requiresUpdate(T entity1, T entity2) {
    // Reindexing is triggered only by pending changes to entity1's name or localizedName.
    return EntityOperations.hasChanges(((TransientEntity) entity1), "name") || EntityOperations.hasChanges(((TransientEntity) entity1), "localizedName");
  }

  @Override
  protected Iterable<Tuples._2<String, Integer>> getKey(T entity) {
    return splitWords(getOption(entity), 0);
  }

  @Override
  protected void add(T entity) {
    super.add(entity);

    // Example: a name "Bug" shown as "Fehler" in another locale also gets a "Bug" entry, so the
    // untranslated name still matches.
    if (!(LocalizationController.isDefaultLocale()) && !PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null).equalsIgnoreCase(((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(entity, "LocalizableField")).getPresentation(entity))) {
      this.add(treeKey, PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null), createUnsuggestableValue(entity), plural);
    }
  }

  /**
   * Subclasses supply the value stored for the raw-name entry in add.
   */
  public abstract BaseFieldValue<T> createUnsuggestableValue(T entity);

  @Override
  protected void remove(T entity) {
    super.remove(entity);

    if (!(LocalizationController.isDefaultLocale()) && !PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null).equalsIgnoreCase(((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(entity, "LocalizableField")).getPresentation(entity))) {
      remove(treeKey, PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null), createParamPredicate(entity), plural);
    }
  }
}
