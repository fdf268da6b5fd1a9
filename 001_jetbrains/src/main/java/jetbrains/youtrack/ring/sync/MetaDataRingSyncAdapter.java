/*
 * Pushes application metadata to Hub: the new-user registration flag, the locale, the company logo
 * and the license. get picks the exporting or base instance by the permission-management flag, and
 * registerHubEventListeners attaches auth-module and settings listeners when that flag is on. The
 * exporting add binds the entity to Hub's existing auth module named "Hub" and pushes everything,
 * while update pushes again using the stored id. updateSettings reads one page of Hub settings. It
 * writes the license to the license settings and the locale and logo to the public settings.
 */
package jetbrains.youtrack.ring.sync;

import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.LocaleJSON;
import jetbrains.jetpass.rest.dto.PublicSettingsJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaDataRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {
  /**
   * Shared singletons chosen by get.
   */
  private static MetaDataRingSyncAdapter DO_NOTHING = new MetaDataRingSyncAdapter();
  private static MetaDataRingSyncAdapter EXPORT_INTO_HUB = new MetaDataRingSyncAdapter.ExternalHubSyncAdapter();
  protected static Log log = LogFactory.getLog(MetaDataRingSyncAdapter.class);

  public MetaDataRingSyncAdapter() {
  }

  /**
   * Defined on the base class, so whichever instance is used registers both listeners whenever the
   * flag is on.
   */
  public void registerHubEventListeners() {
    if (isPermissionManagementEnabled()) {
      ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getAuthModuleDAO().addListener(new AuthModuleRingListener());
      ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().addListener(new SettingsRingEventListener());
    } else if (MetaDataRingSyncAdapter.log.isInfoEnabled()) {
      MetaDataRingSyncAdapter.log.info("Skipping Hub event listeners for application metadata - feature flag is disabled");
    }

  }

  /**
   * Evaluated per call, so the chosen instance follows the current flag.
   */
  public static MetaDataRingSyncAdapter get() {
    boolean exportToRing = isPermissionManagementEnabled();
    return exportToRing ? EXPORT_INTO_HUB : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends MetaDataRingSyncAdapter {
    public ExternalHubSyncAdapter() {
    }

    @Override
    public String add(Entity config) {
      // No module is created; the entity is bound to Hub's existing module looked up by the name
      // "Hub".
      AuthModule module = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getAuthModuleDAO().getClient().getAuthModuleByName("Hub", null);
      String ringId = module.getId();
      // The id is stored before the module and settings are pushed, and update relies on it.
      this.setAssociatedHubId(config, ringId);
      this.updateHubCoreAuthModule(config, ringId);
      this.updateSettings(config);
      return ringId;
    }

    @Override
    public void update(Entity config) {
      // Requires the Hub id stored by add.
      this.updateHubCoreAuthModule(config, this.getAssociatedHubIdOrFail(config));
      this.updateSettings(config);
    }

    private void updateHubCoreAuthModule(Entity config, String ringId) {
      CoreauthmoduleJSON module = new CoreauthmoduleJSON();
      // The stored flag is inverted: disableNewUsersRegistration true sends registrationEnabled
      // false; the flag must be non-null or unboxing throws.
      module.setRegistrationEnabled(!(Boolean)PrimitiveAssociationSemantics.get(config, "disableNewUsersRegistration", Boolean.class, null));
      ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getAuthModuleDAO().update(ringId, module);
    }

    private void updateSettings(Entity config) {
      // Only the page returned for null arguments is processed.
      List<? extends Settings> settings = ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().getClient().getSettingPage((String)null, (String)null).getItems();
      Iterator settingsIterator = ListSequence.fromList(settings).iterator();

      while(settingsIterator.hasNext()) {
        Settings setting = (Settings)settingsIterator.next();
        // License settings get the license; public settings get the locale and then the logo; any
        // other kind is left alone.
        if (!(setting instanceof LicenseSettings)) {
          if (setting instanceof PublicSettings) {
            // Locale and logo are sent in separate try blocks, so a failed locale update is logged
            // as a warning and the logo update still runs.
            try {
              Locale locale = ApplicationMetaDataImpl.getLocale();
              PublicSettingsJSON json = new PublicSettingsJSON();
              json.setId(setting.getId());
              LocaleJSON localeJson = new LocaleJSON();
              localeJson.setName(locale.getLanguage());
              // Name and language both carry the language code, while region is the human-readable
              // country name, e.g. a German locale gives "de", "de" and "Germany" under an English
              // default locale.
              localeJson.setRegion(locale.getDisplayCountry());
              localeJson.setLanguage(locale.getLanguage());
              json.setLocale(localeJson);
              ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().getClient().updateSetting(setting.getId(), json);
            } catch (Exception e) {
              if (MetaDataRingSyncAdapter.log.isWarnEnabled()) {
                MetaDataRingSyncAdapter.log.warn("Hub is not able to switch locale to " + ApplicationMetaDataImpl.getLocale(), e);
              }
            }

            try {
              // A fresh DTO holding only id, logo and motto, so the locale fields are not sent a
              // second time.
              PublicSettingsJSON json = new PublicSettingsJSON();
              json.setId(setting.getId());
              if (!EntityOperations.equals(AssociationSemantics.getToOne(config, "logo"), null)) {
                // The logo blob is wrapped as a PNG data URI; with no logo an empty string is sent
                // instead.
                json.setCompanyLogo((new DataURI("image/png", PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(config, "logo"), "content"))).getDataURI());
              } else {
                json.setCompanyLogo("");
              }

              // The Hub motto is hidden on every push.
              json.setHubMottoHidden(true);
              ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().getClient().updateSetting(setting.getId(), json);
            } catch (Exception e) {
              if (MetaDataRingSyncAdapter.log.isWarnEnabled()) {
                MetaDataRingSyncAdapter.log.warn("Failed to update custom logo in Hub", e);
              }
            }
          }
        } else {
          // Not wrapped in a try, so a failed license update propagates out of add or update.
          LicenseJSON json = new LicenseJSON();
          json.setLicenseName(PrimitiveAssociationSemantics.getBlobAsString(config, "username"));
          json.setLicenseKey(PrimitiveAssociationSemantics.getBlobAsString(config, "license"));
          ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().getClient().updateSetting(setting.getId(), json);
        }
      }

    }

    @Override
    public void remove(Entity config) {
      // Metadata cannot be removed from Hub through this adapter.
      throw new UnsupportedOperationException("Captcha config settings cannot be removed");
    }
  }
}
