// Stand-in for the language workbench (not the original): where focus goes in a cell.
package jetbrains.mps.nodeEditor;

public enum FocusPolicy {
  FIRST_EDITABLE_CELL,
  ATTRACTS_FOCUS
}
