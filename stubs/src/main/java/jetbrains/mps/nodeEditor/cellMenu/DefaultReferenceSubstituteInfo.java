// Stand-in for the language workbench (not the original): the completion menu of a reference cell.
package jetbrains.mps.nodeEditor.cellMenu;

public class DefaultReferenceSubstituteInfo {
}
