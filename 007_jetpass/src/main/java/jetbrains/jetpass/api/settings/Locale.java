/*
 * Describes a locale by name, language and region strings.
 */
package jetbrains.jetpass.api.settings;

public interface Locale {
    String getName();

    String getLanguage();

    String getRegion();
}
