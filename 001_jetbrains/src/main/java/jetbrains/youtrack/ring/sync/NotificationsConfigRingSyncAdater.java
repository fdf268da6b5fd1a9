/*
 * Copies the SMTP and Jabber configuration into Hub's matching settings when permission management
 * is enabled; otherwise get returns a base-class instance. add and update both call
 * replicateIntoHub, which reads one page of Hub settings and sends one DTO per SMTP or Jabber
 * setting found. When a channel is disabled only its enabled flag is filled in. An SMTP SSL key is
 * referenced by the Hub id stored on the key entry, so the key must be exported before the mail
 * configuration.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.settings.JabberSettings;
import jetbrains.jetpass.api.settings.SMTPSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.JabberSettingsJSON;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * All changes in Jabber/Mail configuration -> Hub
 */
public class NotificationsConfigRingSyncAdater extends AbstractEntityRingSyncAdapter<Entity> {
  /**
   * Shared singletons chosen by get.
   */
  private static NotificationsConfigRingSyncAdater DO_NOTHING = new NotificationsConfigRingSyncAdater();
  private static NotificationsConfigRingSyncAdater EXPORT_INTO_HUB = new NotificationsConfigRingSyncAdater.ExternalHubSyncAdapter();

  public NotificationsConfigRingSyncAdater() {
  }

  public static NotificationsConfigRingSyncAdater get() {
    return isPermissionManagementEnabled() ? EXPORT_INTO_HUB : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends NotificationsConfigRingSyncAdater {
    public ExternalHubSyncAdapter() {
    }

    @Override
    public String add(Entity config) {
      // The returned id is that of the first Hub setting on the page, not of anything newly
      // created.
      return this.replicateIntoHub(config);
    }

    @Override
    public void update(Entity config) {
      this.replicateIntoHub(config);
    }

    public String replicateIntoHub(Entity config) {
      // Only the page returned for null arguments is scanned; every SMTP or Jabber setting on it
      // gets the same values.
      List<? extends Settings> settings = ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().getClient().getSettingPage((String)null, (String)null).getItems();
      Iterator settingsIterator = ListSequence.fromList(settings).iterator();

      while(settingsIterator.hasNext()) {
        Settings setting = (Settings)settingsIterator.next();
        if (setting instanceof SMTPSettings) {
          SmtpSettingsJSON json = new SmtpSettingsJSON();
          // Unboxing requires enableSmtp to be non-null.
          json.setEnabled((Boolean)PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null));
          // When SMTP is disabled the DTO carries only enabled=false and no host, port or
          // credentials.
          if ((Boolean)PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null)) {
            json.setHost((String)PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null));
            json.setPort((Integer)PrimitiveAssociationSemantics.get(config, "smtpPort", Integer.class, null));
            if (!EntityOperations.equals(AssociationSemantics.getToOne(config, "mailProtocol"), null)) {
              // "smtp" is passed as the default value when the protocol entity has no name.
              json.setProtocol((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(config, "mailProtocol"), "name", String.class, "smtp"));
            }

            json.setFrom((String)PrimitiveAssociationSemantics.get(config, "smtpFrom", String.class, null));
            json.setLogin((String)PrimitiveAssociationSemantics.get(config, "smtpLogin", String.class, null));
            json.setPassword((String)PrimitiveAssociationSemantics.get(config, "smtpPassword", String.class, null));
            if (!EntityOperations.equals(AssociationSemantics.getToOne(config, "sslKey"), null)) {
              KeyStoreJSON storeJson = new KeyStoreJSON();
              // Uses the Hub id that KeyStoreRingSyncAdapter stored on the key entry when it
              // exported it.
              storeJson.setId(this.getAssociatedHubId(AssociationSemantics.getToOne(config, "sslKey")));
              json.setKeyStore(storeJson);
            }
          }

          ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().getClient().updateSetting(setting.getId(), json);
        } else if (setting instanceof JabberSettings) {
          JabberSettingsJSON json = new JabberSettingsJSON();
          // enableJabber must be non-null for the unboxing here and in the next check.
          json.setEnabled((Boolean)PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null));
          if ((Boolean)PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null)) {
            json.setHost((String)PrimitiveAssociationSemantics.get(config, "jabberServer", String.class, null));
            json.setPort((Integer)PrimitiveAssociationSemantics.get(config, "jabberPort", Integer.class, null));
            json.setServiceName((String)PrimitiveAssociationSemantics.get(config, "jabberServiceName", String.class, null));
            json.setLogin((String)PrimitiveAssociationSemantics.get(config, "jabberLogin", String.class, null));
            json.setPassword((String)PrimitiveAssociationSemantics.get(config, "jabberPassword", String.class, null));
            // SASL is switched on whenever Jabber is enabled; it is not read from the
            // configuration.
            json.setSASLEnabled(true);
          }

          ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getSettingsDAO().getClient().updateSetting(setting.getId(), json);
        }
      }

      // The page must hold at least one setting; an empty list makes get(0) throw
      // IndexOutOfBoundsException.
      return settings.get(0).getId();
    }
  }
}
