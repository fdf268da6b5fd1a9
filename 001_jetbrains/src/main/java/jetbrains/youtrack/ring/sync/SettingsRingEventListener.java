/*
 * Applies settings pushed from the remote settings store to local configuration. Added and updated
 * events both go through updateSettings. It picks a handler by the event's target type, fetches
 * the settings object again by target id and passes it to that handler; unknown types are logged
 * as errors and ignored. The license handler writes name and key blobs to applicationMetaData. The
 * SMTP and Jabber handlers copy their fields into notificationsConfig, but only after a validity
 * check. The public-settings handler switches the locale.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.settings.JabberSettings;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.SMTPSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsRingEventListener extends FilteringRingEventListener<Settings> {

  protected static Log log = LogFactory.getLog(SettingsRingEventListener.class);
  /**
   * Keys must match the strings returned by event.getTargetType(). Each handler casts to its own
   * settings subtype, so a key must stay paired with the matching type.
   */
  private Map<String, _FunctionTypes._void_P1_E0<? super Settings>> settingsHandlers = new HashMap<String, _FunctionTypes._void_P1_E0<? super Settings>>() {{
    put("LicenseSettings", new _FunctionTypes._void_P1_E0<Settings>() {
      public void invoke(Settings settings) {
        LicenseSettings licenseSettings = (LicenseSettings) settings;
        PrimitiveAssociationSemantics.setBlob((Entity) ServiceLocator.getBean("applicationMetaData"), "username", licenseSettings.getLicenseName());
        PrimitiveAssociationSemantics.setBlob((Entity) ServiceLocator.getBean("applicationMetaData"), "license", licenseSettings.getLicenseKey());
      }
    });

    put("SMTPSettings", new _FunctionTypes._void_P1_E0<Settings>() {
      public void invoke(Settings settings) {
        SMTPSettings smtpSettings = (SMTPSettings) settings;
        // An invalid object skips the whole update, so there is never a partial write. Example:
        // enabled with a null host fails the check and leaves every stored SMTP value as it was.
        // Disabled with a null host passes and writes enableSmtp false together with the null
        // host.
        if (!isValid(smtpSettings)) {
          return;
        }
        Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
        PrimitiveAssociationSemantics.set(config, "enableSmtp", smtpSettings.isEnabled(), Boolean.class);
        PrimitiveAssociationSemantics.set(config, "smtpHost", smtpSettings.getHost(), String.class);
        PrimitiveAssociationSemantics.set(config, "smtpPort", smtpSettings.getPort(), Integer.class);
        PrimitiveAssociationSemantics.set(config, "smtpFrom", smtpSettings.getFrom(), String.class);
        PrimitiveAssociationSemantics.set(config, "smtpLogin", smtpSettings.getLogin(), String.class);
        PrimitiveAssociationSemantics.set(config, "smtpPassword", smtpSettings.getPassword(), String.class);
        // The protocol string is turned into the local protocol entity by
        // MailSendProtocolImpl.fromString.
        DirectedAssociationSemantics.setToOne(config, "mailProtocol", MailSendProtocolImpl.fromString(smtpSettings.getProtocol()));
      }
    });

    put("JabberSettings", new _FunctionTypes._void_P1_E0<Settings>() {
      public void invoke(Settings settings) {
        JabberSettings jabberSettings = (JabberSettings) settings;
        // As with SMTP, an enabled configuration that lacks a required field leaves every stored
        // Jabber value unchanged.
        if (!isValid(jabberSettings)) {
          return;
        }
        Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
        PrimitiveAssociationSemantics.set(config, "enableJabber", jabberSettings.isEnabled(), Boolean.class);
        PrimitiveAssociationSemantics.set(config, "jabberServer", jabberSettings.getHost(), String.class);
        PrimitiveAssociationSemantics.set(config, "jabberServiceName", jabberSettings.getServiceName(), String.class);
        PrimitiveAssociationSemantics.set(config, "jabberPort", jabberSettings.getPort(), Integer.class);
        PrimitiveAssociationSemantics.set(config, "jabberLogin", jabberSettings.getLogin(), String.class);
        PrimitiveAssociationSemantics.set(config, "jabberPassword", jabberSettings.getPassword(), String.class);
      }
    });

    put("PublicSettings", new _FunctionTypes._void_P1_E0<Settings>() {
      public void invoke(final Settings settings) {
        // Only the language part is compared, so a remote locale with language "de" matches any
        // supported locale whose language is "de".
        final String locale = ((PublicSettings) settings).getLocale().getLanguage();
        Sequence.fromIterable(((Localizer) ServiceLocator.getBean("localizer")).getSupportedLocales()).where(new IWhereFilter<LocaleEntry>() {
          public boolean accept(LocaleEntry it) {
            return it.getLocale().getLanguage().equals(locale);
          }
        }).visitAll(new IVisitor<LocaleEntry>() {
          public void visit(LocaleEntry it) {
            ((LocalizationController) ServiceLocator.getBean("localizationController")).changeLocale(it.getLocale());
            ((ApplicationMetaDataImpl) (DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData"))).setLocale(it.getLocale(), (Entity) ServiceLocator.getBean("applicationMetaData"));
          }
        });
      }
    });
  }};

  @Override
  protected void handleAdded(Event event) {
    updateSettings(event);
  }

  @Override
  protected void handleUpdated(Event event) {
    updateSettings(event);
  }

  private void updateSettings(Event event) {
    // Lookup is by the exact target-type string; a missing key means null and leads to the error
    // branch.
    _FunctionTypes._void_P1_E0<? super Settings> handler = settingsHandlers.get(event.getTargetType());
    if (handler == null) {
      if (log.isErrorEnabled()) {
        log.error("Unknown settings type from Hub [" + event.getTargetType() + "], ignoring");
      }
    } else {
      // The settings are read again from the settings DAO by target id, not taken from the event.
      handler.invoke(((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().get(event.getTargetId()));
    }

  }

  /**
   * Disabled settings are always accepted; enabled ones need non-null host, port and from.
   */
  private boolean isValid(SMTPSettings settings) {
    return !settings.isEnabled() || (settings.getHost() != null && settings.getPort() != null && settings.getFrom() != null);
  }

  /**
   * Disabled settings are always accepted; enabled ones need non-null login, port and host.
   */
  private boolean isValid(JabberSettings settings) {
    return !settings.isEnabled() || (settings.getLogin() != null && settings.getPort() != null && settings.getHost() != null && settings.getPort() != null);
  }

}
