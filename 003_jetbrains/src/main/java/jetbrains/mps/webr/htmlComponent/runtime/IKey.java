/*
 * Contract for a key combination made of four modifier states and one key code.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKey {
  KeyType getCtrl();

  KeyType getAlt();

  KeyType getMeta();

  KeyType getShift();

  IKeyCode getKeyCode();
}
