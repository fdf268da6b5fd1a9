/*
 * Strategy for creating a new custom field prototype from scratch. It offers every non-hidden
 * registered field type, starts the wizard at step 1 and allows finishing there, and has no
 * aliases or final warning. applyFor checks the input and then builds the prototype and its
 * defaults inside one transaction. A name or localized name must not match any existing
 * prototype's name or localized name.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class CreateStrategy implements ModificationStrategy {
  public CreateStrategy() {
  }

  @Override
  public Iterable<FieldTypeInfo> getTypesToShow() {
    // Hidden types are filtered out, and each remaining type is wrapped in a SimpleFieldTypeInfo
    // for display.
    return ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return !(it.isHidden());
      }
    }).select(new ISelector<CustomFieldType, FieldTypeInfo>() {
      public FieldTypeInfo select(CustomFieldType it) {
        return new SimpleFieldTypeInfo(it);
      }
    });
  }

  @Override
  public String getAliases() {
    // A field that does not exist yet has no aliases to show.
    return null;
  }

  @Override
  public boolean isValidName(String name) {
    // The name is checked against both fields, so a name equal to some prototype's localized name
    // is rejected too.
    return QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new Or(new PropertyEqual("name", name), new PropertyEqual("localizedName", name))));
  }

  @Override
  public boolean isValidLocalizedName(String localizedName) {
    // An empty localized name is allowed, which matches the "unique or empty" error message below.
    if (localizedName == null || localizedName.length() == 0) {
      return true;
    }
    return QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new Or(new PropertyEqual("localizedName", localizedName), new PropertyEqual("name", localizedName))));
  }

  @Override
  public String getWrongNameErrorMessage() {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CreateStrategy.Field_name_should_be_unique", new Object[0]);
  }

  @Override
  public String getWrongLocalizedNameErrorMessage() {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CreateStrategy.Field_localized_name_should_be_unique_or_empty", new Object[0]);
  }

  @Override
  public int getStartStep() {
    return 1;
  }

  @Override
  public boolean isFinishEnable(int step) {
    // Because the wizard starts at step 1, finishing is possible immediately.
    return step >= 1;
  }

  @Override
  public String getActionTitle() {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CreateStrategy.Create_custom_field", new Object[0]);
  }

  @Override
  public String getLastWarning() {
    // An empty string means no confirmation text is shown before creating the field.
    return "";
  }

  @Override
  public String getActionName() {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CreateStrategy.Create", new Object[0]);
  }

  @Override
  public void applyFor(final ModifiablePrototypeInfo info) throws MasterException {
    // Auto-attach constraints are checked first, before the name and type.
    info.getDefaultsInfo().checkAutoAttachedConstraints();
    final String name = info.getPrototypeName();
    final CustomFieldType type = info.getType();
    // A null or empty name is rejected with a LogicException. The message keys belong to
    // SelectFieldTypeStep_TemplateController.
    if (name == null || name.length() == 0) {
      throw new LogicException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("SelectFieldTypeStep_TemplateController.Field_name_can_not_be_empty", new Object[0]));
    }
    if (type == null) {
      throw new LogicException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("SelectFieldTypeStep_TemplateController.You_should_select_type", new Object[0]));
    }

    // All property writes and the defaults link run in one transaction, so the prototype and its
    // defaults are created together.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity newPrototype = CustomFieldPrototypeImpl.constructor(name, type);
          PrimitiveAssociationSemantics.set(newPrototype, "aliases", info.getAliases(), String.class);
          PrimitiveAssociationSemantics.set(newPrototype, "localizedName", info.getPrototypeLocalizedName(), String.class);
          PrimitiveAssociationSemantics.set(newPrototype, "defaultVisibility", info.getVisibility(), Boolean.class);
          PrimitiveAssociationSemantics.set(newPrototype, "autoAttached", info.getDefaultsInfo().getAutoAttached(), Boolean.class);
          // setPrivacy receives the new entity and applies the privacy settings held in the info.
          info.setPrivacy(newPrototype);
          AggregationAssociationSemantics.setOneToOne(newPrototype, "defaults", "prototype", info.getDefaultsInfo().create(newPrototype));
        }
    });
  }
}
