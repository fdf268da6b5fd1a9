/*
 * Holds an editable copy of a custom field prototype's settings for the prototype master: name,
 * localized name, type name, visibility, privacy, aliases and defaults. The constructor fills
 * fixed starting values when no entity is given, or reads each value from the stored entity. The
 * type is kept only as a name and is resolved on demand, first among the registered custom field
 * types and then through a converter from the stored entity's type. Changing the type can swap the
 * defaults for undefined ones while keeping their empty field text.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldDefaultsInfo;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.customfields.complex.user.UserCustomFieldDefaultsInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.customfields.ui.master.PrototypeInfo;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ModifiablePrototypeInfo implements PrototypeInfo {

  private static final String DEFAULT_NEW_PROTOTYPE_NAME = "New name";
  private static final String DEFAULT_NEW_TYPE_NAME = "";
  private static final boolean DEFAULT_VISIBILITY = true;
  private static final boolean DEFAULT_PRIVICY = false;

  /**
   * The stored entity being edited, or null for a new prototype; type resolution, isOutdatedType
   * and checkRemoved all read it.
   */
  private Entity prototype;

  private ModifiableDefaultsInfo myDefaultsInfo;
  private boolean myVisibility;
  private boolean myPrivacy;
  private String myAliases;
  private String myPrototypeName;
  private String myTypeName;
  private FieldTypeInfo myFieldTypeInfo;
  private String myPrototypeLocalizedName;

  public ModifiablePrototypeInfo(Entity prototype) {
    this.prototype = prototype;
    // A null entity selects the fixed starting values, and any other entity has its stored values
    // copied in.
    if (EntityOperations.equals(prototype, null)) {
      initDefault();
    } else {
      initFrom(prototype);
    }
  }

  private void initDefault() {
    setPrototypeName(DEFAULT_NEW_PROTOTYPE_NAME);
    // An empty type name makes getType return null until a type is chosen.
    setTypeName(DEFAULT_NEW_TYPE_NAME);
    setVisibility(DEFAULT_VISIBILITY);
    setPrivacy(DEFAULT_PRIVICY);
    setDefaultsInfo(new UndefinedDefaultsInfo());
  }

  private void initFrom(Entity prototype) {
    setPrototypeName(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    setPrototypeLocalizedName(PrimitiveAssociationSemantics.get(prototype, "localizedName", String.class, null));
    setTypeName(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName());
    setVisibility(PrimitiveAssociationSemantics.get(prototype, "defaultVisibility", Boolean.class, null).booleanValue());
    setPrivacy(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isPrivate(prototype));
    setAliases(PrimitiveAssociationSemantics.get(prototype, "aliases", String.class, null));
    // autoAttached falls back to false when unset, and is passed along so that the flag ends up on
    // whichever defaults object gets built.
    initDefaultsInfo(AssociationSemantics.getToOne(prototype, "defaults"), PrimitiveAssociationSemantics.get(prototype, "autoAttached", Boolean.class, Boolean.valueOf(false)).booleanValue());
  }

  private void initDefaultsInfo(Entity defaults, boolean autoAttched) {
    if (EntityOperations.equals(defaults, null)) {
      setDefaultsInfo(new UndefinedDefaultsInfo());
    } else {
      // Any defaults entity that is not of the bundle kind is cast and wrapped as user defaults.
      if (DnqUtils._instanceOf(defaults, "BundleCustomFieldDefaults")) {
        setDefaultsInfo(new BundleCustomFieldDefaultsInfo(DnqUtils.cast(defaults, "BundleCustomFieldDefaults")));
      } else {
        setDefaultsInfo(new UserCustomFieldDefaultsInfo(DnqUtils.cast(defaults, "UserCustomFieldDefaults")));
      }
    }
    // Runs on every branch, so undefined defaults also carry the auto-attached flag.
    getDefaultsInfo().setAutoAttached(autoAttched);
  }


  @Override
  public String getName() {
    return getPrototypeName();
  }

  @Override
  public CustomFieldType getType() {
    return getType(getTypeName());
  }

  /**
   * A null or empty name gives null. Otherwise the registered type with exactly that name wins.
   * Failing that, a converter whose source is the stored entity's type and whose name matches
   * gives its target type, and otherwise the result is null. For example, "X" with no registered
   * type but a matching converter from the stored type resolves to converter.getTo().
   */
  private CustomFieldType getType(final String name) {
    if ((name == null) || (name.length() == 0)) {
      return null;
    }
    CustomFieldTypeManager customTypes = (CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager");
    CustomFieldType type = (CustomFieldType) ListSequence.fromList(customTypes.getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return equalsOrBothNull(it.getName(), name);
      }
    }).first();
    if (type == null) {
      CustomFieldConverters converters = (CustomFieldConverters) ServiceLocator.getBean("customFieldConverters");
      final CustomFieldType from = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
      CustomFieldConverter converter = ListSequence.fromList(converters.getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
        public boolean accept(CustomFieldConverter it) {
          // The source type is compared by identity, not by equals.
          return it.getFrom() == from && equalsOrBothNull(it.getName(), name);
        }
      }).first();
      if (converter != null) {
        type = converter.getTo();
      }
    }
    return type;
  }


  /**
   * The defaults check has to run before the name is overwritten, because shouldChangeDefaults
   * compares the new name with the current one.
   */
  public void setType(String newTypeName) {
    if (shouldChangeDefaults(newTypeName)) {
      resetDefaults();
    }
    setTypeName(newTypeName);
  }

  /**
   * Chooses the type through its type choice, whose converter is kept for the change.
   */
  public void setType(FieldTypeInfo fieldTypeInfo) {
    setType(fieldTypeInfo.getName());
    // Stored after the name change, so getFieldTypeInfo returns this choice instead of wrapping
    // the resolved type.
    myFieldTypeInfo = fieldTypeInfo;
  }

  /**
   * The chosen type choice; without one, the current type unchanged (null when there is no type).
   */
  public FieldTypeInfo getFieldTypeInfo() {
    // Built at most once; while a choice is stored, later calls return it unchanged.
    if (myFieldTypeInfo == null && getType() != null) {
      myFieldTypeInfo = new SimpleFieldTypeInfo(getType());
    }
    return myFieldTypeInfo;
  }

  /**
   * True when a stored prototype is to get a type other than its current one.
   */
  public boolean isOutdatedType() {
    // The resolved type and the stored type are compared by identity, and a new prototype is never
    // outdated.
    return !(EntityOperations.equals(prototype, null)) && getType() != ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
  }

  public String getPrototypeLocalizedName() {
    return myPrototypeLocalizedName;
  }

  public void setPrototypeLocalizedName(String value) {
    myPrototypeLocalizedName = value;
  }

  public void resetDefaults() {
    // When no defaults exist yet, the empty field text carried over is "".
    String emptyText = getDefaultsInfo() == null ? "" : getDefaultsInfo().getEmptyFieldText();
    setDefaultsInfo(new UndefinedDefaultsInfo());
    getDefaultsInfo().setEmptyFieldText(emptyText);
  }

  /**
   * Defaults stay when they are already undefined or when the name is unchanged. Otherwise they
   * are reset only if the prototypeStep3 ids of the old and new types differ, and an unresolved
   * type counts as "". For example, two types that share the same step-three id keep the current
   * defaults.
   */
  private boolean shouldChangeDefaults(final String newTypeName) {
    if (getDefaultsInfo() instanceof UndefinedDefaultsInfo) {
      return false;
    }
    if (getTypeName().equals(newTypeName)) {
      return false;
    }
    CustomFieldType oldType = getType(getTypeName());
    String oldDefaultsId = oldType == null ? "" : oldType.getPrototypeStep3();
    CustomFieldType newType = getType(newTypeName);
    String newDefaultsId = newType == null ? "" : newType.getPrototypeStep3();
    return !oldDefaultsId.equals(newDefaultsId);
  }

  // apply part ====

  protected void setPrivacy(Entity prototype) {
    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))
        .setPrivate(getPrivacy(), prototype);
  }


  @Override
  public void checkRemoved() throws MasterException {
    // Raises a MasterException once the entity has been removed from the store.
    if (EntityOperations.isRemoved(prototype)) {
      throw new MasterException("Prototype was removed");
    }
  }

  @Override
  public void clear() {
  }

  @Override
  public Entity getPrototype() {
    return prototype;
  }

  // setters and getters =============================================================

  public ModifiableDefaultsInfo getDefaultsInfo() {
    return myDefaultsInfo;
  }

  public void setDefaultsInfo(ModifiableDefaultsInfo value) {
    myDefaultsInfo = value;
  }

  public boolean getVisibility() {
    return myVisibility;
  }

  public void setVisibility(boolean value) {
    myVisibility = value;
  }

  public boolean getPrivacy() {
    return myPrivacy;
  }

  public void setPrivacy(boolean value) {
    myPrivacy = value;
  }

  public String getAliases() {
    return myAliases;
  }

  public void setAliases(String value) {
    myAliases = value;
  }

  public String getPrototypeName() {
    return myPrototypeName;
  }

  public void setPrototypeName(String value) {
    myPrototypeName = value;
  }

  public String getTypeName() {
    return myTypeName;
  }

  public void setTypeName(String value) {
    myTypeName = value;
  }

  /**
   * Two nulls count as equal, and a null never equals a non-null value.
   */
  private static boolean equalsOrBothNull(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
