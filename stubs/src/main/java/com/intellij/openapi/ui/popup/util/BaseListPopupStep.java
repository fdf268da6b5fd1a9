// Stand-in for the language workbench's platform (not the original): a titled list of values to
// choose from.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import java.util.List;
import javax.swing.Icon;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  /**
   * Nothing here reads these, unlike the platform's step, whose getTitle and getValues expose
   * them.
   */
  private final String myTitle;
  private final List<T> myValues;

  public BaseListPopupStep(String title, List<T> values) {
    myTitle = title;
    myValues = values;
  }

  public Icon getIconFor(T value) {
    return null;
  }

  public String getTextFor(T value) {
    return String.valueOf(value);
  }

  public boolean isSpeedSearchEnabled() {
    return false;
  }

  public PopupStep onChosen(T selectedValue, boolean finalChoice) {
    return null;
  }
}
