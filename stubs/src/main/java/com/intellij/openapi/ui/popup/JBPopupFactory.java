// Stand-in for the language workbench's platform (not the original): makes popups. The stand-in
// has no screen: a popup shows nothing and nothing is chosen in it.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public ListPopup createListPopup(ListPopupStep step) {
    // The step is ignored here, unlike the platform's factory, which lists its values.
    return new ListPopup() {
      public void show(RelativePoint point) {
      }
    };
  }
}
