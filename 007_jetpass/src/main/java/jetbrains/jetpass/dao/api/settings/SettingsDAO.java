/*
 * Data access contract for settings: named, mutable Settings items, typed getters for the public,
 * license, SMTP and Jabber groups, calls that test mail and Jabber delivery to a given address,
 * and the list of offered locales.
 */
package jetbrains.jetpass.dao.api.settings;

import jetbrains.jetpass.api.settings.JabberSettings;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.Locale;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.SMTPSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;

public interface SettingsDAO extends NamedDAO<Settings>, MutableDAO<Settings> {

    PublicSettings getPublicSettings();

    LicenseSettings getLicenseSettings();

    SMTPSettings getSMTPSettings();

    JabberSettings getJabberSettings();

    void testEmail(String email);

    void testJabber(String jabber);

    Iterable<? extends Locale> getAvailableLocales();
}
