/*
 * Lists eight token kinds as plain constants that carry no fields or behaviour.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

public enum StackTokenType {
  SELECTOR,
  CAUSER,
  EXCEPTION_CLASS,
  ELEMENT_PREFIX,
  JAVA_PATHLINE,
  KEY_WORD,
  NET_LINK,
  NET_LOCK;

  private StackTokenType() {
  }
}
