/*
 * Menu item that is visible only when the settings report no embedded Hub.
 */
package jetbrains.youtrack.ring.settings;

import jetbrains.charisma.plugins.CharismaMenuItem;

public class HiddenWhenInRingCharismaMenuItem extends CharismaMenuItem {
    @Override
    public boolean isVisible() {
        return !RingSettingsImpl.isEmbeddedHub();
    }
}
