/*
 * Declares TablePanelBorderLayoutItem as a BorderLayoutItem with no members of its own.
 */
package jetbrains.mps.webr.runtime.component;

public class TablePanelBorderLayoutItem extends jetbrains.mps.webr.runtime.component.BorderLayoutItem {
}
