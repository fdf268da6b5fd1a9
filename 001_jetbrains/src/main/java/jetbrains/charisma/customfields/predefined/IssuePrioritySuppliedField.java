/*
 * Defines the predefined issue priority field, whose values live in a shared enum bundle named
 * "Priorities" holding five entries, each with an ordinal and a colour. getFieldBundle finds that
 * bundle by name and creates it with its entries in a new transaction the first time it is
 * missing. The priority lookups either check the bundle attached to a project's field or fall back
 * to this shared bundle. The overrides of the base class supply the field type, the default value
 * name, and how new values and bundles are built and recognised.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import java.util.Locale;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.youtrack.localization.main.TranslatableEnum;

public class IssuePrioritySuppliedField extends BaseBundleSuppliedField {

  /**
   * The default values as translatable names; in the default locale the presentation is the stored
   * name.
   */
  public enum Priorities implements TranslatableEnum {
    /**
     * Declaration order runs from the highest priority to the lowest, the same order as the
     * ordinals 0 to 4 that getFieldBundle gives the stored entries.
     */
    SHOW_STOPPER(IssuePrioritySuppliedField.SHOW_STOPPER),
    CRITICAL(IssuePrioritySuppliedField.CRITICAL),
    MAJOR(IssuePrioritySuppliedField.MAJOR),
    NORMAL(IssuePrioritySuppliedField.NORMAL),
    MINOR(IssuePrioritySuppliedField.MINOR);

    private final String name;

    Priorities(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public String presentation() {
      return presentation(((Localizer) ServiceLocator.getBean("localizer")).getLocale());
    }

    public String presentation(Locale l) {
      // A null locale or the default locale returns the stored name unchanged; any other locale
      // looks up the key built from the constant's name, for example "IssuePriority.MAJOR" for
      // MAJOR.
      return (l == null || LocaleUtil.DEFAULT_LOCALE.equals(l) ? name : ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("IssuePriority." + name(), l));
    }
  }
  public static final String MINOR = "Minor";
  /**
   * Each value has a colour number passed to setColor and an ordinal; lower ordinals belong to
   * higher priorities, so Show-stopper is 0 and Minor is 4.
   */
  private static final int MINOR_COLOR = 16;
  private static final int MINOR_ORDINAL = 4;

  public static final String NORMAL = "Normal";
  private static final int NORMAL_COLOR = 17;
  private static final int NORMAL_ORDINAL = 3;

  public static final String MAJOR = "Major";
  private static final int MAJOR_COLOR = 18;
  private static final int MAJOR_ORDINAL = 2;

  public static final String CRITICAL = "Critical";
  private static final int CRITICAL_COLOR = 19;
  private static final int CRITICAL_ORDINAL = 1;

  public static final String SHOW_STOPPER = "Show-stopper";
  private static final int SHOW_STOPPER_COLOR = 20;
  private static final int SHOW_STOPPER_ORDINAL = 0;

  private static final String DEFAULT_BUNDLE_NAME = "Priorities";

  @Override
  @NotNull
  public Entity getFieldBundle() {
    // The wrapper lets the anonymous transaction body below assign the bundle it finds or creates,
    // which is then returned from this method.
    final Wrappers._T<Entity> bundle = new Wrappers._T<>(QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", DEFAULT_BUNDLE_NAME))));
    if (EntityOperations.equals(bundle.value, null)) {
      // The lookup is repeated inside the lock and the new transaction, so a caller that waited on
      // this instance's lock finds the bundle the first caller created instead of building a
      // second one.
      synchronized (this) {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            bundle.value = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", DEFAULT_BUNDLE_NAME)));
            if (EntityOperations.equals(bundle.value, null)) {
              bundle.value = EnumFieldsBundleImpl.constructor(DEFAULT_BUNDLE_NAME);
              // Entries are created from Minor up to Show-stopper, but their position comes from
              // the ordinal argument and not from the order of creation.
              Entity ef1 = EnumFieldImpl.constructor(MINOR_ORDINAL, MINOR, bundle.value);
              ((FieldImpl) DnqUtils.getPersistentClassInstance(ef1, "Field")).setColor(MINOR_COLOR, ef1);
              Entity ef2 = EnumFieldImpl.constructor(NORMAL_ORDINAL, NORMAL, bundle.value);
              ((FieldImpl) DnqUtils.getPersistentClassInstance(ef2, "Field")).setColor(NORMAL_COLOR, ef2);
              Entity ef3 = EnumFieldImpl.constructor(MAJOR_ORDINAL, MAJOR, bundle.value);
              ((FieldImpl) DnqUtils.getPersistentClassInstance(ef3, "Field")).setColor(MAJOR_COLOR, ef3);
              Entity ef4 = EnumFieldImpl.constructor(CRITICAL_ORDINAL, CRITICAL, bundle.value);
              ((FieldImpl) DnqUtils.getPersistentClassInstance(ef4, "Field")).setColor(CRITICAL_COLOR, ef4);
              Entity ef5 = EnumFieldImpl.constructor(SHOW_STOPPER_ORDINAL, SHOW_STOPPER, bundle.value);
              ((FieldImpl) DnqUtils.getPersistentClassInstance(ef5, "Field")).setColor(SHOW_STOPPER_COLOR, ef5);
            }
          }
        });
      }
    }
    return bundle.value;
  }

  public String getCssClassName(final Entity issue) {
    final Entity prototype = getPrototype();
    final AbstractCustomFieldPrototypeImpl acfp = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
    // The type is compared by reference against the singleEnumFieldType bean; a field of any other
    // type gives an empty string instead of a colour.
    if (acfp.getType(prototype) == (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType")) {
      // Reads the issue's value for this prototype, casts it to an enum field and returns that
      // field's colour as the class name.
      return ((FieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype), "EnumField"), "Field")).getMyColor(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype), "EnumField"));
    } else {
      return "";
    }
  }

  /**
   * Checks the given name against the bundle of this project's field; a project field that is not
   * bundle based accepts any name and returns true.
   */
  public boolean canSetPriority(final Entity project, final String priority) {
    final Entity pcf = getProjectField(project, true);
    if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
      final Entity bundle = AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle");
      // The match is on the exact stored name, so a translated presentation such as a localised
      // "Major" is not found here.
      return !QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field",
        new PropertyEqual("name", priority)));
    }
    return true;
  }

  /**
   * Same name check as the project variant, but against the shared default bundle, which is
   * created first if it is missing.
   */
  public boolean canSetPriority(final String priority) {
    return !QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(getFieldBundle(), "children"), "Field",
      new PropertyEqual("name", priority)));
  }

  /**
   * Maps a zero-based position to a value name in the bundle of the project's field; the result is
   * null if the field is not bundle based or the position is past the end.
   */
  public String getPriorityFromNumber(final Entity project, final int number) {
    final Entity pcf = getProjectField(project, true);
    if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
      final Entity field = getFieldByNumber(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle"), number);
      return EntityOperations.equals(field, null) ? null : PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    } else {
      return null;
    }
  }

  public String getPriorityFromNumber(final int number) {
    final Entity field = getFieldByNumber(getFieldBundle(), number);
    return EntityOperations.equals(field, null) ? null : PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }

  /**
   * Walks the bundle's sorted children, counting from 0, and returns the child whose position
   * equals number. With number 2 the loop skips positions 0 and 1 and returns the third entry. A
   * negative number or one at or past the child count never matches, so the result is null.
   */
  private Entity getFieldByNumber(Entity bundle, final int number) {
    int count = 0;
    for (Entity field : (Iterable<Entity>) ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getSorted(bundle)) {
      if (count == number) {
        return field;
      }
      count++;
    }
    return null;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
  }

  @Override
  protected Entity createValue(String valueName, Entity bundle) {
    // The new value goes after every existing one: if the highest ordinal in the bundle is 4, the
    // new entry gets ordinal 5.
    return EnumFieldImpl.constructor(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1, valueName, DnqUtils.cast(bundle, "EnumFieldsBundle"));
  }

  @Override
  public String getDefaultValueName() {
    // New values default to Normal, the middle of the five priorities.
    return NORMAL;
  }

  @Override
  protected Entity createBundle(String bundleName) {
    return EnumFieldsBundleImpl.constructor(bundleName);
  }

  @Override
  protected boolean bundleMatchesType(Entity bundle) {
    // Only enum bundles can be used for this field; bundles of other kinds are rejected.
    return DnqUtils._instanceOf(bundle, "EnumFieldsBundle");
  }
}
