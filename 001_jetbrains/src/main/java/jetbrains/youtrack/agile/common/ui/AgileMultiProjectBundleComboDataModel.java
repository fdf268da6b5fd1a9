/*
 * Abstract combobox data model whose options are string values of one field of an agile board,
 * with the field given by a prototype entity. The possible values come from AgileExt for the board
 * and prototype pair. The current selection is the iterable handed to the constructor and is never
 * changed here. getComboOptions turns each possible value into a ComboOption with its display
 * text, its string form from typeConvertManager, an empty color and a selected flag. The
 * value-string methods join the rendered current values, or fall back to "Undefined" when none are
 * selected.
 */
package jetbrains.youtrack.agile.common.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.ComboOption;
import jetbrains.youtrack.agile.common.components.IComboDataModel;
import jetbrains.youtrack.agile.common.persistence.AgileExt;

public abstract class AgileMultiProjectBundleComboDataModel implements IComboDataModel<String> {

  /**
   * Protected so that subclasses can build URLs from the board.
   */
  protected Entity agile;
  private Entity prototype;
  private Iterable<String> currentValues;
  /**
   * A null value counts as single-select in isMulti.
   */
  private Boolean overrideMulti;

  public AgileMultiProjectBundleComboDataModel(Entity agile, Entity prototype, Iterable<String> currentValues, Boolean overrideMulti) {
    this.agile = agile;
    this.prototype = prototype;
    this.currentValues = currentValues;
    this.overrideMulti = overrideMulti;
  }

  public Iterable<String> getValues() {
    return AgileExt.getPossibleValues(agile, prototype);
  }

  public String getEmptyValue() {
    return "Undefined";
  }

  /**
   * No current value id exists for this model. Callers must use getCurrentValue or
   * getCurrentValues instead.
   */
  public String getCurrentValueId() {
    throw new UnsupportedOperationException();
  }

  public String getCurrentValue() {
    return Sequence.fromIterable(currentValues).first();
  }

  public Iterable<String> getCurrentValues() {
    return currentValues;
  }

  public String getSaveUrl() {
    return null;
  }

  public List<ComboOption> getComboOptions() {
    // For example, with possible values A and B and current values [B], only B's option is marked
    // selected. The last false is passed the same way for every option.
    return Sequence.fromIterable(getValues()).select(new ISelector<String, ComboOption>() {
      public ComboOption select(final String it) {
        return new ComboOption(render(it), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(it), getColor(it), Sequence.fromIterable(getCurrentValues()).contains(it), false);
      }
    }).toListSequence();
  }

  public String getOnSave() {
    return "(function(){})";
  }

  public boolean isMulti() {
    // Unboxing a null Boolean would throw, so null is mapped to false first.
    return overrideMulti == null ? false : overrideMulti;
  }

  public String getDisplayedCurrentValueString() {
    return getValueString();
  }

  public String getCurrentValueString() {
    return getValueString();
  }

  public String getValueString() {
    // With current values ["x", "y"], the result is the presentation of x and of y joined by ","
    // and without spaces. With no current values, the result is "Undefined".
    if (Sequence.fromIterable(getCurrentValues()).isEmpty()) {
      return getEmptyValue();
    } else {
      return IterableUtils.join(Sequence.fromIterable(getCurrentValues()).select(new ISelector<String, String>() {
        public String select(final String it) {
          return render(it);
        }
      }), ",");
    }
  }

  public String getTitle() {
    // The title is the prototype entity's "name" property.
    return ((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
  }

  /**
   * Both getColor overloads return an empty string, so no option carries a color.
   */
  public String getColor(String value) {
    return "";
  }

  private String render(String value) {
    return AgileExt.getValuePresentation(agile, prototype, value);
  }

  public String getColor(Entity bundleValue) {
    return "";
  }
}
