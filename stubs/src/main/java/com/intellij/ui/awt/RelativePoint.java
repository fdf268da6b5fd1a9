// Stand-in for the language workbench's platform (not the original): a point relative to a
// component.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
  /**
   * Only stored, unlike the platform's class, which turns them into a screen point.
   */
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = point;
  }
}
