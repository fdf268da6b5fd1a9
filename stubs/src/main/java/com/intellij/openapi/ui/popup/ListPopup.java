// Stand-in for the language workbench's platform (not the original): a list popup.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

public interface ListPopup {
  void show(RelativePoint point);
}
