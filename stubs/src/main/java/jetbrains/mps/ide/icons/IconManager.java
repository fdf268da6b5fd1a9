// Stand-in for the language workbench (not the original): node icons; the stand-in has none.
package jetbrains.mps.ide.icons;

import javax.swing.Icon;
import jetbrains.mps.smodel.SNode;

public class IconManager {
  public static Icon getIconFor(SNode node) {
    return null;
  }
}
