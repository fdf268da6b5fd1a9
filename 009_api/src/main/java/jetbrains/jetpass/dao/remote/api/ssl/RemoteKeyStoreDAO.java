/*
 * Keeps key stores in a remote service through a KeyStoreClient supplied by setClient. The base
 * class calls the create, update, delete and fetch hooks, and each one passes its call to that
 * client. Domain key stores are sent as KeyStoreJSON. The client has to be set before the first
 * hook runs.
 */
package jetbrains.jetpass.dao.remote.api.ssl;

import java.util.HashMap;
import java.util.Map;

import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.KeyStoreClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.api.ssl.KeyStoreDAO;
import jetbrains.jetpass.dao.remote.api.RemoteItemAccessor;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteKeyStoreDAO extends RemoteNamedMutableDAO<KeyStore, KeyStoreJSON, Partial.KeyStore> implements KeyStoreDAO {
  private KeyStoreClient myClient;
  /**
   * Created empty with capacity one. This class never fills the map; it only exposes it through
   * getStoreItemAccessor, where callers can change its contents.
   */
  private Map<Class<? extends KeyStoreJSON>, RemoteItemAccessor> myStoreItemAccessor;

  public RemoteKeyStoreDAO() {
    // The default partial selects only the key store's ID and NAME.
    super(Partial.keyStore(Partial.KeyStore.ID, Partial.KeyStore.NAME));
    setStoreItemAccessor(new HashMap<Class<? extends KeyStoreJSON>, RemoteItemAccessor>(1));
  }

  @Override
  protected KeyStoreJSON doCreate(KeyStoreJSON item, FieldPartial<Partial.KeyStore> partial) {
    return getClient().createKeyStore(item, partial);
  }

  @Override
  protected void doUpdate(String id, KeyStoreJSON change) {
    getClient().updateKeyStore(id, change);
  }

  @Override
  protected void doDelete(String id) {
    getClient().deleteKeyStore(id);
  }

  @Override
  protected KeyStoreJSON toJSON(final KeyStore item) {
    // Reuses the object when it already is a KeyStoreJSON. Otherwise it copies the item into a new
    // KeyStoreJSON through the constructor that takes a KeyStore.
    return item instanceof KeyStoreJSON ? (KeyStoreJSON) item : new KeyStoreJSON(item);
  }

  @Override
  protected FieldPartial<Partial.KeyStore> createPartial(String fieldName) {
    // Wraps a single field name in a partial that requests just that field.
    return Partial.keyStore(new Partial.KeyStore(fieldName));
  }

  @Override
  protected Page<KeyStoreJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.KeyStore> partial) {
    return getClient().getKeyStorePage(filter, partial);
  }

  @Override
  protected KeyStoreJSON fetchItem(String id, FieldPartial<Partial.KeyStore> partial) {
    return getClient().getKeyStore(id, partial);
  }

  public KeyStoreClient getClient() {
    return myClient;
  }
  /**
   * Every hook reads the client through getClient, so it must be assigned before the DAO is used.
   */
  public void setClient(KeyStoreClient value) {
    myClient = value;
  }
  public Map<Class<? extends KeyStoreJSON>, RemoteItemAccessor> getStoreItemAccessor() {
    return myStoreItemAccessor;
  }
  /**
   * Only the constructor calls this, so the map reference never changes after the DAO is built.
   */
  private void setStoreItemAccessor(Map<Class<? extends KeyStoreJSON>, RemoteItemAccessor> value) {
    myStoreItemAccessor = value;
  }
}
