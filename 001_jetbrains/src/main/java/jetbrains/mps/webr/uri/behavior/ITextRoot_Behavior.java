// Stand-in for the language workbench's copy of the text roots language (not the original):
// behaviour of a root written as a text file.
package jetbrains.mps.webr.uri.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class ITextRoot_Behavior {
  /**
   * The file's name: the root's name.
   */
  public static String call_getFileName_6384193110545593472(SNode thisNode) {
    // Reads the node's "name" property as it is, with no extension added.
    return SPropertyOperations.getString(thisNode, "name");
  }

  /**
   * The file's path: the model's name as folders, then the file name.
   */
  public static String call_getFullName_6384193110545593486(SNode thisNode) {
    // Model "a.b" and name "page.html" give "a/b/page.html". The name part comes from
    // call_getFileName, so changing that method changes this path too.
    return thisNode.getModel().getLongName().replace('.', '/') + "/" + call_getFileName_6384193110545593472(thisNode);
  }
}
