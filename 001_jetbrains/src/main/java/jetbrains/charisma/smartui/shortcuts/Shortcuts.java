/*
 * Plain data classes for a keyboard layout in JSON. A Shortcuts holds a title and a list of
 * Shortcut; each Shortcut holds a name and a list of Variant; each Variant holds the systems and
 * browsers it applies to, plus one KeyStroke. Every class has a public no-argument constructor and
 * a get/set pair for each field, which is what a bean-based JSON binder needs to read and fill
 * them.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.util.List;

/**
 * A keyboard layout as read from and written to its JSON file: a title and the keys of each
 * action.
 */
public class Shortcuts {
  private String title;
  /**
   * Stays null until set; nothing here makes the lists default to empty.
   */
  private List<Shortcuts.Shortcut> shortcuts;

  public Shortcuts() {
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public List<Shortcuts.Shortcut> getShortcuts() {
    return shortcuts;
  }

  public void setShortcuts(List<Shortcuts.Shortcut> shortcuts) {
    this.shortcuts = shortcuts;
  }

  /**
   * One keyboard action by its name, with the keys for it.
   */
  public static class Shortcut {
    private String name;
    private List<Shortcuts.Variant> variants;

    public Shortcut() {
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public List<Shortcuts.Variant> getVariants() {
      return variants;
    }

    public void setVariants(List<Shortcuts.Variant> variants) {
      this.variants = variants;
    }
  }

  /**
   * A key for an action, for the listed systems and browsers (empty for all).
   */
  public static class Variant {
    private List<String> os;
    private List<String> browser;
    /**
     * One key combination per variant; an action with several keys, or with different keys per
     * system, needs several variants.
     */
    private Shortcuts.KeyStroke keyStroke;

    public Variant() {
    }

    public List<String> getOs() {
      return os;
    }

    public void setOs(List<String> os) {
      this.os = os;
    }

    public List<String> getBrowser() {
      return browser;
    }

    public void setBrowser(List<String> browser) {
      this.browser = browser;
    }

    public Shortcuts.KeyStroke getKeyStroke() {
      return keyStroke;
    }

    public void setKeyStroke(Shortcuts.KeyStroke keyStroke) {
      this.keyStroke = keyStroke;
    }
  }

  /**
   * A key with its modifiers; name and macName are how it is shown.
   */
  public static class KeyStroke {
    /**
     * The modifiers and keyCode are primitives, so when no setter is called they stay false and 0.
     */
    private boolean alt;
    private boolean ctrl;
    private boolean meta;
    private boolean shift;
    private int keyCode;
    private String name;
    private String macName;

    public KeyStroke() {
    }

    /**
     * The getters are named getAlt rather than isAlt, so the bean property names are still alt,
     * ctrl, meta and shift.
     */
    public boolean getAlt() {
      return alt;
    }

    public void setAlt(boolean alt) {
      this.alt = alt;
    }

    public boolean getCtrl() {
      return ctrl;
    }

    public void setCtrl(boolean ctrl) {
      this.ctrl = ctrl;
    }

    public boolean getMeta() {
      return meta;
    }

    public void setMeta(boolean meta) {
      this.meta = meta;
    }

    public boolean getShift() {
      return shift;
    }

    public void setShift(boolean shift) {
      this.shift = shift;
    }

    public int getKeyCode() {
      return keyCode;
    }

    public void setKeyCode(int keyCode) {
      this.keyCode = keyCode;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getMacName() {
      return macName;
    }

    public void setMacName(String macName) {
      this.macName = macName;
    }
  }
}
