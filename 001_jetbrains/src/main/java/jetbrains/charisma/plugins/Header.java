/*
 * Supplies a header's content as one string.
 */
package jetbrains.charisma.plugins;

public interface Header {
  String getContent();
}
