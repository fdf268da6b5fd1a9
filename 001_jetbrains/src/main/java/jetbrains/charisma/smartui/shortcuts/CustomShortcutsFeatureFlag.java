/*
 * Global feature flag shown as "Custom keyboard shortcuts"; storing the flag and handling its
 * default are left to GlobalAbstractFeatureFlag.
 */
package jetbrains.charisma.smartui.shortcuts;

import jetbrains.charisma.main.GlobalAbstractFeatureFlag;

/**
 * Global flag: users may change the keyboard shortcuts.
 */
public class CustomShortcutsFeatureFlag extends GlobalAbstractFeatureFlag {
  /**
   * The one-argument form leaves the default value to GlobalAbstractFeatureFlag.
   */
  public CustomShortcutsFeatureFlag(String propertyName) {
    super(propertyName);
  }

  public CustomShortcutsFeatureFlag(String propertyName, boolean defaultValue) {
    super(propertyName, defaultValue);
  }

  public String getDisplayedName() {
    return "Custom keyboard shortcuts";
  }
}
