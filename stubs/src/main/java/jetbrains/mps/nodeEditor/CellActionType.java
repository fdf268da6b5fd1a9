// Stand-in for the language workbench (not the original): the actions a cell takes.
package jetbrains.mps.nodeEditor;

public enum CellActionType {
  DELETE
}
