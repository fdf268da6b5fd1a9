// Stand-in for the language workbench (not the original): an action that does nothing.
package jetbrains.mps.nodeEditor.cellActions;

public class CellAction_Empty {
}
