/*
 * Kinds of snippet Token: kept text, a highlighted match, or an ellipsis for omitted text.
 */
package jetbrains.charisma.smartui.highlight;

public enum Operation {
  PLAIN, HIGHLIGHT, ELLIPSIS
}
