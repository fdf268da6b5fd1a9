/*
 * Mutable bean for IKey, filled through setters. Every field starts as null. KeyStroke compares
 * modifiers against FALSE and IGNORE with ==, so an unset modifier is displayed as if it were
 * TRUE.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

public class Key implements IKey {

  private KeyType ctrl;
  private KeyType alt;
  private KeyType meta;
  private KeyType shift;
  private IKeyCode keyCode;

  public KeyType getCtrl() {
    return ctrl;
  }

  public KeyType getAlt() {
    return alt;
  }

  public KeyType getMeta() {
    return meta;
  }

  public KeyType getShift() {
    return shift;
  }

  public IKeyCode getKeyCode() {
    return keyCode;
  }

  public void setCtrl(KeyType ctrl) {
    this.ctrl = ctrl;
  }

  public void setAlt(KeyType alt) {
    this.alt = alt;
  }

  public void setMeta(KeyType meta) {
    this.meta = meta;
  }

  public void setShift(KeyType shift) {
    this.shift = shift;
  }

  public void setKeyCode(IKeyCode keyCode) {
    this.keyCode = keyCode;
  }
}
