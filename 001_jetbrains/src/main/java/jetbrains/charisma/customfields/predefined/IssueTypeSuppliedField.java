/*
 * Implements BaseBundleSuppliedField's hooks for the issue type field. The field type comes from
 * the "singleEnumFieldType" bean. Only EnumFieldsBundle bundles match. A new bundle is filled from
 * the Types enum, and later values are appended after the bundle's highest ordinal.
 */
package jetbrains.charisma.customfields.predefined;

import java.util.Locale;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.TranslatableEnum;

/**
 * Supplies the issue type field from an enum bundle holding the default types; new issues are
 * of the type named by getDefaultValueName.
 */
public class IssueTypeSuppliedField extends BaseBundleSuppliedField {
  /**
   * The default types, in bundle order. getName is the stored name; in the default locale the
   * presentation is the stored name.
   */
  public enum Types implements TranslatableEnum {
    BUG("Bug"),
    FEATURE("Feature"),
    TASK("Task");

    /**
     * This field is separate from the enum's own name(). It holds the stored name, such as "Bug",
     * while name() gives the constant, such as "BUG".
     */
    private final String name;

    Types(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public String presentation() {
      return presentation(((Localizer) ServiceLocator.getBean("localizer")).getLocale());
    }

    public String presentation(Locale l) {
      // A null or default locale returns the stored name unchanged. Any other locale looks up the
      // key "IssueType." plus the constant name, so BUG uses "IssueType.BUG".
      return (l == null || LocaleUtil.DEFAULT_LOCALE.equals(l) ? name : ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("IssueType." + name(), l));
    }
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
  }

  @Override
  protected boolean bundleMatchesType(Entity bundle) {
    return DnqUtils._instanceOf(bundle, "EnumFieldsBundle");
  }

  /**
   * A new bundle holds the default types.
   */
  @Override
  protected Entity createBundle(String bundleName) {
    Entity bundle = EnumFieldsBundleImpl.constructor(bundleName);
    // Ordinals come from the enum order: BUG gets 0, FEATURE 1 and TASK 2.
    for (Types type : Types.values()) {
      EnumFieldImpl.constructor(type.ordinal(), type.getName(), bundle);
    }
    return bundle;
  }

  @Override
  protected Entity createValue(String valueName, Entity bundle) {
    // The new ordinal is the bundle's highest plus one. In a freshly created bundle the highest is
    // TASK's 2, so the first added value gets 3.
    return EnumFieldImpl.constructor(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1, valueName, DnqUtils.cast(bundle, "EnumFieldsBundle"));
  }

  @Override
  public String getDefaultValueName() {
    // Returns "Bug", the stored name that createBundle gives the BUG value.
    return Types.BUG.getName();
  }
}
