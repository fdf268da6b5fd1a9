/*
 * Declares MenuItem as a Widget subtype that adds no members.
 */
package jetbrains.mps.webr.runtime.component;

public class MenuItem extends jetbrains.mps.webr.runtime.component.Widget {
}
