// Stand-in for the language workbench (not the original): reads and sets a node's properties;
// null nodes read as null.
package jetbrains.mps.lang.smodel.generator.smodelAdapter;

import jetbrains.mps.smodel.SNode;

public class SPropertyOperations {
  public static String getString(SNode node, String property) {
    return (node == null ? null : node.getProperty(property));
  }

  public static String getString_def(SNode node, String property, String defaultValue) {
    String value = getString(node, property);
    return (value == null ? defaultValue : value);
  }

  public static boolean getBoolean(SNode node, String property) {
    return "true".equals(getString(node, property));
  }

  public static void set(SNode node, String property, String value) {
    if (node != null) {
      node.setProperty(property, value);
    }
  }
}
