/*
 * Names a global on/off setting for the history import; storage and defaults come from
 * GlobalAbstractFeatureFlag, and this class adds only the display name.
 */
package jetbrains.charisma.event;

import jetbrains.charisma.main.GlobalAbstractFeatureFlag;

/**
 * Global flag: import of issue history as events.
 */
public class EventImportFeatureFlag extends GlobalAbstractFeatureFlag {
  public EventImportFeatureFlag(String propertyName) {
    super(propertyName);
  }

  public EventImportFeatureFlag(String propertyName, boolean defaultValue) {
    super(propertyName, defaultValue);
  }

  public String getDisplayedName() {
    return "Import of issue history as events";
  }
}
