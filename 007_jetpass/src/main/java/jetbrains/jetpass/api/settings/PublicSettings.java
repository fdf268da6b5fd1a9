/*
 * Settings for public display: a motto-hidden flag, a company logo and a locale.
 */
package jetbrains.jetpass.api.settings;

public interface PublicSettings extends Settings {
    Boolean isHubMottoHidden();

    String getCompanyLogo();

    Locale getLocale();
}
