/*
 * Names the three ways a Token is rendered: escaped plain text, a highlighted span, or an
 * ellipsis.
 */
package jetbrains.charisma.smartui.highlight;

public enum Operation {
  PLAIN, HIGHLIGHT, ELLIPSIS
}
