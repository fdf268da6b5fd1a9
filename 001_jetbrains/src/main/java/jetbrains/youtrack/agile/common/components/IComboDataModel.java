/*
 * Read side of a combo selector: the options and current selection with their display strings and
 * colours, the load and save URLs, an onSave hook and a multi-value flag.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.List;

public interface IComboDataModel<V> {
    Iterable<V> getValues();

    String getEmptyValue();

    V getCurrentValue();

    List<ComboOption> getComboOptions();

    String getCurrentValueString();

    String getDisplayedCurrentValueString();

    String getTitle();

    String getColor(V value);

    String getCurrentValueId();

    Iterable<V> getCurrentValues();

    String getLoadUrl();

    String getSaveUrl();

    String getOnSave();

    boolean isMulti();
}
