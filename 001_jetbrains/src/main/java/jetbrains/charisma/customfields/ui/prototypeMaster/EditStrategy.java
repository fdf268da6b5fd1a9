/*
 * Supports editing an existing custom field prototype entity through the master dialog. It offers
 * the field's current type plus every type a registered converter can reach from it. It checks
 * that the name and the localized name collide with no other prototype, not counting this one.
 * `applyFor` writes the edited values inside a transaction, converting the entity to a new type
 * first when the chosen type differs. `setTypeConversion` only decides whether `getLastWarning`
 * returns the irreversible-conversion warning.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EditStrategy implements ModificationStrategy {
  /**
   * Entity being edited. After a type conversion the new values go to the entity the converter
   * returns, and this field is not reassigned.
   */
  protected Entity prototype;
  /**
   * Read only by `getLastWarning`; it starts false, so there is no warning until
   * `setTypeConversion(true)` is called.
   */
  protected boolean withTypeConversion;

  public EditStrategy(Entity prototype) {
    this.prototype = prototype;
    this.withTypeConversion = false;
  }

  @Override
  public Iterable<FieldTypeInfo> getTypesToShow() {
    // Keeps the converters whose source type equals the prototype's stored type and wraps each in
    // a `ConverterFieldTypeInfo`. The stored type is looked up again for every converter tested.
    List<FieldTypeInfo> types = ListSequence.fromList(((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
      public boolean accept(CustomFieldConverter it) {
        return it.getFrom() == ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
      }
    }).select(new ISelector<CustomFieldConverter, FieldTypeInfo>() {
      public FieldTypeInfo select(CustomFieldConverter it) {
        return new ConverterFieldTypeInfo(it);
      }
    }).toListSequence();
    // The unconverted current type is always added last, so the list is never empty: with two
    // matching converters it holds three entries, the current type third.
    ListSequence.fromList(types).addElement(new SimpleFieldTypeInfo(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype)));
    return types;
  }

  @Override
  public String getAliases() {
    return (String) PrimitiveAssociationSemantics.get(prototype, "aliases", String.class, null);
  }

  @Override
  public boolean isValidName(final String name) {
    // A name is valid only if no other `CustomFieldPrototype` uses it as its name or its localized
    // name. Excluding this prototype lets an unchanged name pass.
    return QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new Or(new PropertyEqual("name", name), new PropertyEqual("localizedName", name))), QueryOperations.singleton(prototype)));
  }

  @Override
  public boolean isValidLocalizedName(final String localizedName) {
    // A null or empty localized name is always accepted; any other value goes through the same
    // two-way collision check as `isValidName`.
    return (localizedName == null || localizedName.length() == 0) || QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new Or(new PropertyEqual("localizedName", localizedName), new PropertyEqual("name", localizedName))), QueryOperations.singleton(prototype)));
  }

  @Override
  public String getWrongNameErrorMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditStrategy.Field_name_should_be_unique");
  }

  @Override
  public String getWrongLocalizedNameErrorMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditStrategy.Field_localized_name_should_be_unique_or_empty");
  }

  @Override
  public int getStartStep() {
    return 0;
  }

  /**
   * Only affects the text returned by `getLastWarning`; it changes nothing in `applyFor`.
   */
  public void setTypeConversion(boolean need) {
    this.withTypeConversion = need;
  }

  @Override
  public String getLastWarning() {
    // Returns an empty string rather than null when no conversion is pending.
    return (withTypeConversion ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditStrategy.The_field_type_will_be_converted_You_will_not_be_able_to_revert_this_operation_Do_you_want_to_continue") : "");
  }

  @Override
  public boolean isFinishEnable(int step) {
    // Finishing is allowed from step 1 onward, so the start step 0 can never finish the dialog.
    return step >= 1;
  }

  @Override
  public String getActionName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditStrategy.Save");
  }

  @Override
  public String getActionTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditStrategy.Edit_custom_field");
  }

  @Override
  public void applyFor(final ModifiablePrototypeInfo info) throws MasterException {
    // Runs before the transaction starts, so if it throws, nothing below is written.
    info.getDefaultsInfo().checkAutoAttachedConstraints();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Conversion must come first: every following write targets the returned entity, which
        // after a type change is not `prototype`.
        Entity converted = convertType(info);

        AggregationAssociationSemantics.setOneToOne(converted, "defaults", "prototype", info.getDefaultsInfo().getEditedDefaults());
        PrimitiveAssociationSemantics.set(converted, "name", info.getPrototypeName(), String.class);
        PrimitiveAssociationSemantics.set(converted, "aliases", info.getAliases(), String.class);
        PrimitiveAssociationSemantics.set(converted, "localizedName", info.getPrototypeLocalizedName(), String.class);
        PrimitiveAssociationSemantics.set(converted, "defaultVisibility", info.getVisibility(), Boolean.class);
        PrimitiveAssociationSemantics.set(converted, "autoAttached", info.getDefaultsInfo().getAutoAttached(), Boolean.class);
        // Privacy is applied by the info object itself, on the converted entity rather than on the
        // original prototype.
        info.setPrivacy(converted);
      }
    });
  }

  /**
   * Compares the stored type with the type held by `info`. If they differ, the converter of the
   * selected `FieldTypeInfo` produces the entity. If they are the same, `prototype` is returned as
   * is.
   */
  private Entity convertType(final ModifiablePrototypeInfo info) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {

      @Override
      public Entity invoke() {
        Entity converted;
        CustomFieldType originalType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
        // Reference comparison: picking the `SimpleFieldTypeInfo` for the current type leaves the
        // types equal, so `getConverter` is never called for it.
        if (originalType != info.getType()) {
          converted = info.getFieldTypeInfo().getConverter().convert(prototype);
        } else {
          converted = prototype;
        }
        return converted;
      }
    });
  }
}
