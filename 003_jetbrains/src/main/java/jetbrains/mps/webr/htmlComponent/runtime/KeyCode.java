/*
 * Holds a key's numeric code, its display name and its Mac display name, each set independently.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * Mutable IKeyCode bean.
 */
public class KeyCode implements IKeyCode {
  /**
   * Zero until setCode is called; both names stay null until set.
   */
  private int code;
  private String name;
  private String macName;

  public int getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  public String getMacName() {
    return macName;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMacName(String macName) {
    this.macName = macName;
  }
}
