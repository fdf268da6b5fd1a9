/*
 * Adds nothing to BorderLayoutItem; it only gives tree panels a distinct subtype.
 */
package jetbrains.mps.webr.runtime.component;

public class TreePanelBorderLayoutItem extends BorderLayoutItem {
}
