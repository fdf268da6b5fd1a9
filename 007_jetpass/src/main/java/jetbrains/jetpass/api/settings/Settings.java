package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.NamedItem;

/**
 * Represents a settings entity.
 */
public interface Settings extends NamedItem {
}
