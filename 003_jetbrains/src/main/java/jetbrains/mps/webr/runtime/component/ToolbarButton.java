/*
 * Declares ToolbarButton as a Button subtype with no members of its own.
 */
package jetbrains.mps.webr.runtime.component;

public class ToolbarButton extends jetbrains.mps.webr.runtime.component.Button {
}
