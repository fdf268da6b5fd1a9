// Stand-in for the language workbench (not the original): the indented layout of a collection.
package jetbrains.mps.nodeEditor.cellLayout;

public class CellLayout_Indent {
}
