/*
 * Abstract named base for the settings beans that adds no state or behavior of its own.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public abstract class SettingsImpl extends NamedItemImpl implements Settings {
  public SettingsImpl() {
  }
}
