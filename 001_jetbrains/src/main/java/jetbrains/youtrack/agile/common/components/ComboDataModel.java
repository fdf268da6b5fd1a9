/*
 * Holds a combo box's option list, its current selection and a label renderer, and turns them into
 * the ComboOption list and display strings that the combobox templates write into the page. The
 * selection is always stored as an iterable, even in single mode. The multi flag decides whether
 * an empty entry is offered and whether entries carry a checked flag. Labels come from the
 * renderer, option ids from the "typeConvertManager" bean, and the separator for several values
 * from the "localizer" bean. emptyValue and title are set fluently after construction.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ComboDataModel<V extends Object> implements IComboDataModel<V> {
  private Iterable<V> values;
  protected _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer;
  private String emptyValue;
  private Iterable<V> currentValue;
  /**
   * Starts as true, and only the constructor taking an Iterable of current values keeps it that
   * way; the other two constructors set it to false.
   */
  private boolean multi = true;
  private String title = "";

  public ComboDataModel(Iterable<V> currentValues, Iterable<V> values, _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    super();
    this.values = values;
    this.renderer = renderer;
    currentValue = currentValues;
  }

  /**
   * Wraps the single value in a one-element sequence, even when it is null, so that
   * getCurrentValue returns it as the first element, then switches to single mode.
   */
  public ComboDataModel(V currentValue, Iterable<V> values, _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    this(Sequence.<V>singleton(currentValue), values, renderer);
    multi = false;
  }

  /**
   * Starts with no selection at all: currentValue stays null until setCurrentValue or
   * setCurrentValues is called.
   */
  public ComboDataModel(Iterable<V> values, _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    super();
    currentValue = null;
    this.values = values;
    this.renderer = renderer;
    multi = false;
  }

  /**
   * While this is null, getComboOptions adds no empty entry and render(null) returns null.
   */
  public ComboDataModel<V> emptyValue(String emptyValue) {
    this.emptyValue = emptyValue;
    return this;
  }

  public ComboDataModel<V> title(String title) {
    this.title = title;
    return this;
  }

  public Iterable<V> getValues() {
    return values;
  }

  /**
   * A null value is mapped to emptyValue without calling the renderer, so the renderer never sees
   * null through this path.
   */
  public String render(V value) {
    if (value == null) {
      return emptyValue;
    }
    return renderer.invoke(value);
  }

  public String getEmptyValue() {
    return emptyValue;
  }

  /**
   * Returning null from this method and from getSaveUrl and getOnSave makes the script templates
   * embed the full option list and write no save handler; subclasses can override all three.
   */
  public String getLoadUrl() {
    return null;
  }

  public String getSaveUrl() {
    return null;
  }

  public String getOnSave() {
    return null;
  }

  /**
   * Returns the first selected value, which in single mode is the only one.
   */
  public V getCurrentValue() {
    return Sequence.fromIterable(currentValue).first();
  }

  public Iterable<V> getCurrentValues() {
    return currentValue;
  }

  public void setCurrentValues(Iterable<V> currentValues) {
    currentValue = currentValues;
  }

  /**
   * Replaces the whole selection with one value and leaves the multi flag unchanged.
   */
  public void setCurrentValue(V currentValue) {
    setCurrentValues(Sequence.<V>singleton(currentValue));
  }

  public String getCurrentValueId() {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(getCurrentValue());
  }

  public String getTitle() {
    return title;
  }

  /**
   * Every value gets the empty string, which becomes the option's styleClass.
   */
  public String getColor(V value) {
    return "";
  }

  protected String getValueId(V option) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(option);
  }

  protected String getDisplayedValueString(final V option) {
    return render(option);
  }

  /**
   * Example: in single mode with emptyValue "None" and values A and B, the result is [None
   * (styleClass "empty", id of null, empty=true), A, B], none of them checked. In multi mode with
   * current values {B}, the result is [A, B checked], and no empty entry is added even if
   * emptyValue is set.
   */
  public List<ComboOption> getComboOptions() {
    List<ComboOption> options = ListSequence.fromList(new ArrayList<ComboOption>());
    if (getEmptyValue() != null && !(isMulti())) {
      ComboOption emptyOption = new ComboOption(getEmptyValue(), getValueId(null), "empty", false, true);
      ListSequence.fromList(options).addElement(emptyOption);
    }
    for (V value : Sequence.fromIterable(getValues())) {
      ComboOption option;
      if (isMulti()) {
        option = new ComboOption(getDisplayedValueString(value), getValueId(value), getColor(value), Sequence.fromIterable(getCurrentValues()).contains(value), false);
      } else {
        // Single mode never marks an entry as checked; the selection reaches the client separately
        // through getCurrentValueId.
        option = new ComboOption(getDisplayedValueString(value), getValueId(value), getColor(value), false, false);
      }
      ListSequence.fromList(options).addElement(option);
    }
    return options;
  }

  /**
   * Takes the renderer as a parameter so callers can format the selection with a different
   * function than the one stored. In multi mode an empty selection yields emptyValue; otherwise
   * the rendered labels are joined with the localized "ComboDataModel.comma" text, for example A
   * and B with ", " give "A, B". In single mode a null current value yields emptyValue.
   */
  protected String getCurrentValueStringInternal(final _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    String value;
    if (isMulti()) {
      if (Sequence.fromIterable(getCurrentValues()).isEmpty()) {
        value = emptyValue;
      } else {
        value = IterableUtils.join(Sequence.fromIterable(getCurrentValues()).<String>select(new ISelector<V, String>() {
        public String select(V it) {
          return renderer.invoke(it);
        }
      }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ComboDataModel.comma", new Object[0]));
      }
    } else {
      if (getCurrentValue() == null) {
        value = emptyValue;
      } else {
        value = renderer.invoke(getCurrentValue());
      }
    }
    return value;
  }

  public String getCurrentValueString() {
    return getCurrentValueStringInternal(renderer);
  }

  /**
   * Here this is the same as getCurrentValueString; it is kept as a separate public method that
   * subclasses can override.
   */
  public String getDisplayedCurrentValueString() {
    return getCurrentValueString();
  }

  public boolean isMulti() {
    return multi;
  }
}
