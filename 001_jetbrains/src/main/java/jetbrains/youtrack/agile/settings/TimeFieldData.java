/*
 * Combo data model for picking an agile board's time (estimation) field. The options are the
 * board's estimation-field prototypes, each shown by its name presentation, and the board's
 * current timePrototype is passed as the first constructor argument. When the board has no default
 * estimation field, a NEW_FIELD sentinel is added at the end. render and getValueId recognize that
 * sentinel by identity before deferring to the base class. A localized "no estimations" label is
 * passed to emptyValue.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class TimeFieldData extends ComboDataModel<Object> {
  /**
   * A single shared sentinel instance. render and getValueId test for it with ==, so only this
   * exact object maps to its text and id.
   */
  public static NewEstimationField NEW_FIELD = new NewEstimationField();
  /**
   * Computed once in the constructor. A default field added later does not remove the sentinel
   * from this instance.
   */
  private boolean hasEstimationField;

  public TimeFieldData(final Entity agile) {
    // The selector returns each entity unchanged and only widens its type from Entity to Object to
    // fit ComboDataModel<Object>.
    super(AssociationSemantics.getToOne(agile, "timePrototype"), Sequence.fromIterable(AgileExt.getEstimationFields(agile)).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }
    }), new _FunctionTypes._return_P1_E0<String, Object>() {
      public String invoke(Object prototype) {
        // Casts every value to CustomFieldPrototype. The sentinel never reaches this function
        // because render returns its text first.
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(prototype, "CustomFieldPrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(DnqUtils.cast(prototype, "CustomFieldPrototype"));
      }
    });
    // True when getDefaultEstimationField returns a non-null entity.
    hasEstimationField = !EntityOperations.equals(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getDefaultEstimationField(agile), null);
    emptyValue(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeFieldData.No_estimations", new Object[]{}));
  }

  public Iterable<Object> getValues() {
    Iterable<Object> values = super.getValues();
    if (!hasEstimationField) {
      // For example, a board with two estimation fields and no default field yields those two
      // prototypes followed by NEW_FIELD.
      values = Sequence.fromIterable(values).concat(Sequence.<Object>fromIterable(Sequence.singleton((Object) NEW_FIELD)));
    }
    return values;
  }

  public String render(Object value) {
    if (value == NEW_FIELD) {
      return NEW_FIELD.text;
    }
    return super.render(value);
  }

  protected String getValueId(Object option) {
    if (option == NEW_FIELD) {
      return NEW_FIELD.id;
    }
    return super.getValueId(option);
  }

  public static class NewEstimationField {
    /**
     * The label is looked up when the instance is created, which for NEW_FIELD happens once,
     * during class initialization.
     */
    private String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeFieldData.Create_new_estimation_field", new Object[]{});
    /**
     * Fixed id that getValueId returns for the sentinel in place of the base class's id.
     */
    public String id = "_create_new_value_";

    public NewEstimationField() {
    }
  }
}
