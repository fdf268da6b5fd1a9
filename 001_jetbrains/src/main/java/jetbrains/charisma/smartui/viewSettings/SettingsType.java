/*
 * Kinds of view settings, each overriding getTitle with its display heading.
 */
package jetbrains.charisma.smartui.viewSettings;

public enum SettingsType {
  VISIBILITY {
    @Override
    public String getTitle() {
      return "Fields Visibility Settings";
    }
  }, SORT {
    @Override
    public String getTitle() {
      return "Sort by";
    }
  };

  /**
   * Null fallback; both constants override it.
   */
  public String getTitle() {
    return null;
  }
}
