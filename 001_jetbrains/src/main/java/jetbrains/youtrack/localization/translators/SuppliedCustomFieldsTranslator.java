/*
 * Copies localized names and aliases from the supplied field definitions onto their custom-field
 * prototype entities when the locale changes. toLocale walks the list injected through
 * setBaseSuppliedFields. For each field that has a prototype, it writes the aliases and the
 * localized name. Names that clash with an existing prototype are collected instead of written.
 * All clashes are reported by one exception after the loop, so fields without a clash have already
 * been updated when it is thrown.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.localization.main.LocalizationController;

public class SuppliedCustomFieldsTranslator implements ITranslator {
  private List<BaseSuppliedField> myBaseSuppliedFields;

  @Override
  public void toLocale(Locale fromLocale, Locale locale) {
    ((LocalizationController) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing custom fields.");
    boolean defaultLocale = LocalizationController.isDefaultLocale(locale);
    // A set, so a clashing name that comes from several fields is listed only once in the error.
    final Set<String> existingNames = SetSequence.fromSet(new HashSet<String>());
    // setBaseSuppliedFields must be called before toLocale, because this list is read here.
    for (BaseSuppliedField baseSuppliedField : ListSequence.fromList(getBaseSuppliedFields())) {
      String fieldName = baseSuppliedField.getFieldName(locale);
      String defaultLocaleFieldName = baseSuppliedField.getFieldName(LocaleUtil.DEFAULT_LOCALE);
      // A clash is checked only for a non-default locale and only when the localized name differs
      // from the default one. For example, if the localized name of a field already names a
      // CustomFieldPrototype, that name is collected and the field's prototype is left untouched.
      if (!(defaultLocale) && !(fieldName.equals(defaultLocaleFieldName)) && !(QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", fieldName))))) {
        SetSequence.fromSet(existingNames).addElement(fieldName);
        continue;
      }
      String aliases = baseSuppliedField.getAliases(locale);
      Entity prototype = baseSuppliedField.getPrototype();
      // Fields without a prototype entity are skipped silently.
      if (EntityOperations.equals(prototype, null)) {
        continue;
      }
      // Null or empty aliases leave the prototype's stored aliases as they were.
      if (aliases != null && aliases.length() > 0) {
        PrimitiveAssociationSemantics.set(prototype, "aliases", aliases, String.class);
      }
      // In the default locale, localizedName is cleared to null rather than set to the default
      // name.
      if (defaultLocale) {
        PrimitiveAssociationSemantics.set(prototype, "localizedName", null, String.class);
      } else {
        PrimitiveAssociationSemantics.set(prototype, "localizedName", fieldName, String.class);
      }
    }
    // Names are quoted and joined by spaces after the localized message, e.g. clashes A and B add
    // "'A' 'B'". The order follows the HashSet, so it is not fixed.
    if (SetSequence.fromSet(existingNames).isNotEmpty()) {
      throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuppliedCustomFieldsTranslator.Cannot_translate_custom_fields_because_you_already_have_custom_fields_with_names", new Object[]{
      }) + IterableUtils.join(SetSequence.fromSet(existingNames).select(new ISelector<String, String>() {
        public String select(String it) {
          return "'" + it + "'";
        }
      }), " "));
    }
  }

  @Override
  public int getOrdinal() {
    // A constant; ITranslator requires every translator to report one.
    return 50;
  }

  public List<BaseSuppliedField> getBaseSuppliedFields() {
    return myBaseSuppliedFields;
  }

  public void setBaseSuppliedFields(List<BaseSuppliedField> value) {
    myBaseSuppliedFields = value;
  }
}
