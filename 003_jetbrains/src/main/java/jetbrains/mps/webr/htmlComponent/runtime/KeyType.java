/*
 * Three-valued modifier state: FALSE hides the modifier, TRUE shows it, and IGNORE shows it
 * bracketed.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

public enum KeyType {
  //@formatter:off
    FALSE,
    TRUE,
    IGNORE
    //@formatter:on
}
