/*
 * Base for predefined custom fields whose values are Field entities kept in a named bundle.
 * getFieldBundle finds that bundle by a localized name and falls back to creating it;
 * createDefaults, insertMissingValues and createProjectFieldFromPrototype all go through it, so
 * each of them may query, rename or create bundles. Subclasses supply the bundle type check, the
 * bundle and value factories and the default value name. getBundleName reads its localization key
 * from the value set through setFieldBundleLocalizationId.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldDefaultsImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BaseBundleSuppliedField extends BaseSuppliedField {
  /**
   * Takes the first Bundle whose name equals getBundleName. It is returned only if it is a
   * FieldBundle and bundleMatchesType accepts it; otherwise it gets a generated unique name and a
   * new bundle is created under the original name.
   */
  public Entity getFieldBundle() {
    final String bundleName = getBundleName();
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "Bundle", new PropertyEqual("name", bundleName)));
    if (!EntityOperations.equals(bundle, null)) {
      if (DnqUtils._instanceOf(bundle, "FieldBundle") && bundleMatchesType(DnqUtils.cast(bundle, "FieldBundle"))) {
        return DnqUtils.cast(bundle, "FieldBundle");
      }
      // if bundle from db is invalid, then generate new name for bundle that will be created, to avoid collision of names
      PrimitiveAssociationSemantics.set(bundle, "name", UniqueBundleNameUtil.generateUniqueName(bundleName), String.class);
    }
    // Reached both when no bundle has the name and after a clashing bundle was renamed.
    return createBundle(bundleName);
  }

  protected abstract boolean bundleMatchesType(Entity bundle);

  protected abstract Entity createBundle(String bundleName);

  public String getBundleName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getFieldBundleLocalizationId(), new Object[0]);
  }

  public abstract String getDefaultValueName();

  protected abstract Entity createValue(String name, Entity bundle);

  /**
   * These are hooks that subclasses may override; by default null values are disallowed and the
   * attach policy is 0. createDefaults copies both values onto the defaults entity.
   */
  protected boolean canHaveNullValue() {
    return false;
  }

  public byte getAttachBundlePolicy() {
    return 0;
  }

  @Override
  public Entity createDefaults() {
    // The bundle is read back from the defaults entity, so values are searched for and created in
    // the bundle the defaults point to.
    final Entity defaults = BundleCustomFieldDefaultsImpl.constructor(getFieldBundle());
    final Entity fieldsBundle = AssociationSemantics.getToOne(defaults, "bundle");
    final String defaultValueName = getDefaultValueName();
    {
      // Clearing the list and resetting its order counter to 0 makes defaultValues start empty, so
      // the first value added gets order 256.
      DirectedAssociationSemantics.clearToMany(defaults, "defaultValues");
      PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(0), Integer.class);
    }
    if (defaultValueName != null) {
      // Takes the first bundle child whose stored name or presentation equals the default value
      // name.
      final Wrappers._T<Entity> field = new Wrappers._T<Entity>(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(fieldsBundle, "children")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity field_) {
          return nullSafeEquals(PrimitiveAssociationSemantics.get(field_, "name", String.class, null), defaultValueName) || nullSafeEqualsAlt(((FieldImpl) DnqUtils.getPersistentClassInstance(field_, "Field")).getPresentation(field_), defaultValueName);
        }
      })));
      // No match means the default value does not exist yet, so the subclass creates it inside
      // this bundle.
      if (EntityOperations.equals(field.value, null)) {
        field.value = createValue(getDefaultValueName(), fieldsBundle);
      }
      {
        Entity addend = field.value;
        DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
        // The defaults' order counter is raised by 256, and the value returned by that set becomes
        // the element's order. Starting from the reset above, the single value added here gets 0 +
        // 256 = 256.
        PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
      }
    }
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", canHaveNullValue(), Boolean.class);
    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", getAttachBundlePolicy(), Byte.class);
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", getEmptyFieldText(), String.class);
    return defaults;
  }

  @Override
  public Object createValueFromString(Entity field, String valueName, boolean create) {
    Object value = null;
    // A value is created here only when creation is requested and the field is bundle-backed. A
    // name already in the bundle falls through, while a name rejected by
    // Constraints.nameContainsNoBadChars with "</>" returns null without trying the superclass.
    if (create && DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      final Entity fieldBundle = AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle");
      if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(fieldBundle, "children"), "Field", new PropertyEqual("name", valueName)))) {
        if (!(Constraints.nameContainsNoBadChars(valueName, "</>"))) {
          return null;
        }
        value = createValue(valueName, fieldBundle);
      }
    }
    // Delegates to the superclass whenever nothing was created above, including when the name
    // already exists.
    if (value == null) {
      value = super.createValueFromString(field, valueName, create);
    }
    return value;
  }

  @Override
  public void insertMissingValues(final String oldEntityNameProperty, Iterable<Entity> oldValues) {
    final Iterable<String> oldValueNames = Sequence.fromIterable(oldValues).select(new ISelector<Entity, String>() {
      public String select(Entity oldValue) {
        return (String) PrimitiveAssociationSemantics.get(oldValue, oldEntityNameProperty, String.class, null);
      }
    });
    // getFieldBundle is resolved again for each check and each creation. The session is flushed
    // after each new value so that the next name's query can see it, which lets a repeated old
    // name be found instead of created twice.
    for (final String oldValueName : Sequence.fromIterable(oldValueNames)) {
      if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(getFieldBundle(), "children"), "Field", new PropertyEqual("name", oldValueName)))) {
        createValue(oldValueName, getFieldBundle());
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
  }

  @Override
  public void setDefaultValue(Entity issue) {
    String defaultValueName = getDefaultValueName();
    // With no default name, the issue's project field is looked up and its prototype sets the
    // value to null; otherwise the value is set by the default name.
    if (defaultValueName == null) {
      Entity nextPf = getProjectField(AssociationSemantics.getToOne(issue, "project"), true);
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(nextPf, "prototype"), "CustomFieldPrototype")).setValue(issue, null, AssociationSemantics.getToOne(getProjectField(AssociationSemantics.getToOne(issue, "project"), true), "prototype"));
    } else {
      setValue(issue, defaultValueName, true);
    }
  }

  @Override
  protected Entity createProjectFieldFromPrototype(Entity project, Entity prototype) {
    Entity createdField = super.createProjectFieldFromPrototype(project, prototype);
    // Only prototypes of this field's own type are bundle-backed here. A newly created project
    // field with no bundle is linked to the field bundle, while one that already points to a
    // bundle keeps it.
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == getCustomFieldType()) {
      Entity bundleField = DnqUtils.cast(createdField, "BundleProjectCustomField");
      if (EntityOperations.equals(AssociationSemantics.getToOne(bundleField, "bundle"), null)) {
        DirectedAssociationSemantics.setToOne(bundleField, "bundle", getFieldBundle());
      }
    }
    return createdField;
  }

  /**
   * Holds the localization key whose message is the bundle name. getBundleName and therefore
   * getFieldBundle depend on it.
   */
  private String myFieldBundleLocalizationId;

  public String getFieldBundleLocalizationId() {
    return myFieldBundleLocalizationId;
  }

  public void setFieldBundleLocalizationId(String value) {
    myFieldBundleLocalizationId = value;
  }

  /**
   * Both helpers use equals when lhs is non-null; when lhs is null they match only if rhs is null
   * as well.
   */
  private static boolean nullSafeEquals(Object lhs, Object rhs) {
    return (lhs != null ? lhs.equals(rhs) : lhs == rhs);
  }

  private static boolean nullSafeEqualsAlt(Object lhs, Object rhs) {
    return (lhs != null ? lhs.equals(rhs) : lhs == rhs);
  }
}
