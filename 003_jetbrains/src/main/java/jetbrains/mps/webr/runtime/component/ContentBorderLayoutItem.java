/*
 * A border layout item that adds nothing to BorderLayoutItem.
 */
package jetbrains.mps.webr.runtime.component;

public class ContentBorderLayoutItem extends BorderLayoutItem {
}
