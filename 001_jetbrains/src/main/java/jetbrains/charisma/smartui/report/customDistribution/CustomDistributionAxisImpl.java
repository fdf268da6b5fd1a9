/*
 * Resolves which predefined date field a custom distribution axis entity points to, and registers
 * the axis as a persistent class through run. In a non-default locale, getField reads the stored
 * presentation string and matches it against the default-locale presentation alias of UPDATED,
 * CREATED and RESOLVED, in that order. In the default locale it defers to the parent class. The
 * static lookup is also used when query settings are imported, so field names given as
 * default-locale text map to these three fields.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PredefinedFieldAliasesHolder;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

public class CustomDistributionAxisImpl extends AbstractReportAxisImpl {
  private static String __ENTITY_TYPE__;

  static {
    __ENTITY_TYPE__ = "CustomDistributionAxis";
  }

  public CustomDistributionAxisImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _thiz_ = super._constructor(_entityType_);
    return _thiz_;
  }

  @Override
  public BaseField getField(Entity thiz) {
    // In the default locale the inherited resolution is used unchanged; only other locales go
    // through the alias match.
    if (LocalizationController.isDefaultLocale()) {
      return super.getField(thiz);
    }
    // Reads the string attribute predefindFieldPresentation; text that matches none of the three
    // date fields yields null.
    return findFieldByDefaultLocaleAlias((String) PrimitiveAssociationSemantics.get(thiz, "predefindFieldPresentation", String.class, null));
  }

  @Override
  public boolean isLocalizable(Entity thiz) {
    // Returns false for every entity, so this axis is never reported as localizable.
    return false;
  }

  public static Entity constructor() {
    return ((CustomDistributionAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Checks the fields in fixed order and returns the first match. For example, text equal to
   * CREATED's default-locale presentation alias fails the UPDATED check and returns CREATED;
   * unmatched text returns null.
   */
  public static BaseField findFieldByDefaultLocaleAlias(String l10nPresentation) {
    if (match(PredefinedField.UPDATED, l10nPresentation)) {
      return PredefinedField.UPDATED;
    }
    if (match(PredefinedField.CREATED, l10nPresentation)) {
      return PredefinedField.CREATED;
    }
    if (match(PredefinedField.RESOLVED, l10nPresentation)) {
      return PredefinedField.RESOLVED;
    }
    return null;
  }

  private static boolean match(PredefinedField field, String l10nPresentation) {
    // Fetches the predefinedFieldAliasesHolder bean on every call and keeps the first
    // default-locale alias of the field that is flagged as a presentation.
    FieldAlias defaultLocaleFieldAlias = Sequence.fromIterable(((PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).getFieldAliasesInLocale(field, LocaleUtil.DEFAULT_LOCALE)).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isPresentation();
      }
    });
    // A field with no presentation alias never matches; otherwise the alias text is compared
    // through equalsNullSafe, so a null alias text does not throw.
    return defaultLocaleFieldAlias != null && equalsNullSafe(defaultLocaleFieldAlias.getAlias(), l10nPresentation);
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    // Two nulls compare equal; a null a against a non-null b compares unequal.
    return (a != null ? a.equals(b) : a == b);
  }


}
