/*
 * Mirrors key entries into Hub keystores when permission management is on, and otherwise hands out
 * a base-class instance whose listener hook only logs. get returns one of two shared static
 * instances. The exporting subclass copies the entry into a new one-entry PKCS12 keystore and
 * Base64-encodes it. It then creates, updates or deletes the Hub keystore through the
 * KeyStoreClient. The Hub id that add stores on the entity is what update and remove later look
 * up.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.KeyStoreClient;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.KeyStoreDataJSON;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * Keystore changes -> Hub
 */
public class KeyStoreRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {
  /**
   * Shared singletons; get returns one of these rather than building a new adapter per call.
   */
  private static KeyStoreRingSyncAdapter DO_NOTHING = new KeyStoreRingSyncAdapter();
  private static KeyStoreRingSyncAdapter EXPORT_INTO_HUB = new KeyStoreRingSyncAdapter.ExternalHubSyncAdapter();
  protected static Log log = LogFactory.getLog(KeyStoreRingSyncAdapter.class);
  public KeyStoreRingSyncAdapter() {
  }

  /**
   * On the base instance no Hub listener is registered and only an info line is logged; the
   * exporting subclass overrides this to attach a KeyStoreRingEventListener.
   */
  public void registerHubEventListeners() {
    if (log.isInfoEnabled()) {
      log.info("Skipping Hub event listeners for SSL keystore - feature flag is disabled");
    }
  }

  /**
   * The flag is queried on every call, so callers should not cache the returned adapter across a
   * flag change.
   */
  public static KeyStoreRingSyncAdapter get() {
    return isPermissionManagementEnabled() ? EXPORT_INTO_HUB : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends KeyStoreRingSyncAdapter {
    public ExternalHubSyncAdapter() {
    }

    @Override
    public String add(Entity keyEntry) {
      KeyStoreJSON created = client().createKeyStore(toStoreDto(keyEntry), null);

      // Recording the Hub id here is what lets update and remove find the same Hub keystore later.
      setAssociatedHubId(keyEntry, created.getId());

      return created.getId();
    }

    @Override
    public void update(Entity keyEntry) {
      // Relies on the Hub id that add stored; the DTO is rebuilt from the entity's current state.
      client().updateKeyStore(getAssociatedHubIdOrFail(keyEntry), toStoreDto(keyEntry));
    }

    @Override
    public void remove(Entity keyEntry) {
      client().deleteKeyStore(getAssociatedHubIdOrFail(keyEntry));
    }

    private KeyStoreClient client() {
      // The remote API bean is looked up on every call instead of being held in a field.
      return ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getKeyStoreDAO().getClient();
    }

    /**
     * If any keystore step throws, the error is logged and the partly filled DTO is still
     * returned, for example with the name set but no data.
     */
    private KeyStoreJSON toStoreDto(Entity keyEntry) {
      if (KeyStoreRingSyncAdapter.log.isInfoEnabled()) {
        KeyStoreRingSyncAdapter.log.info("Transforming key entry " + (String)PrimitiveAssociationSemantics.get(keyEntry, "name", String.class, null) + " (alias " + (String)PrimitiveAssociationSemantics.get(keyEntry, "keystoreAlias", String.class, null) + ") to keystore");
      }

      KeyStoreJSON json = new KeyStoreJSON();

      try {
        json.setName((String)PrimitiveAssociationSemantics.get(keyEntry, "name", String.class, null));
        KeyStoreDataJSON dataJson = new KeyStoreDataJSON();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream initialises an empty keystore; setEntry on an unloaded
        // KeyStore throws.
        store.load(null);
        // The same protection object is used both to read the entry from the source storage and to
        // protect it in the new store.
        KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(StorageImpl.DEFAULT_PASSWORD_CHARS);
        // The entry is read from the entity's storage under keystoreAlias but written under the
        // entity's name, e.g. alias "smtp-key" with name "mail" yields one entry named "mail".
        store.setEntry((String)PrimitiveAssociationSemantics.get(keyEntry, "name", String.class, null), ((StorageImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(keyEntry, "storage"), "Storage")).getStore(AssociationSemantics.getToOne(keyEntry,"storage")).getEntry((String)PrimitiveAssociationSemantics.get(keyEntry, "keystoreAlias", String.class, null), pwd), pwd);

        if (KeyStoreRingSyncAdapter.log.isInfoEnabled()) {
          KeyStoreRingSyncAdapter.log.info("Keystore created for key entry " + (String)PrimitiveAssociationSemantics.get(keyEntry, "name", String.class, null));
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Serialises the one-entry store with the default password before encoding.
        store.store(stream, StorageImpl.DEFAULT_PASSWORD_CHARS);
        stream.close();
        // The encoded keystore is a single line.
        dataJson.setBytes(Base64.getEncoder().encodeToString(stream.toByteArray()).replaceAll("\n", ""));
        dataJson.setPassword("123456");
        json.setData(dataJson);
      } catch (Exception e) {
        if (KeyStoreRingSyncAdapter.log.isErrorEnabled()) {
          KeyStoreRingSyncAdapter.log.error("Unable to export keystore into Hub", e);
        }
      }

      // Returned on the error path too.
      return json;
    }

    @Override
    public void registerHubEventListeners() {
      ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getKeyStoreDAO().addListener(new KeyStoreRingEventListener());
    }
  }
}
