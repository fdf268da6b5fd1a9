/*
 * Adds create, update and delete to RemoteDAO by delegating to abstract REST calls. A Jersey
 * UniformInterfaceException is turned into a DataAccessException, and syncNow runs after each
 * successful call. It also keeps a plain list of listeners.
 */
package jetbrains.jetpass.dao.remote.api;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.ArrayList;
import java.util.List;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.client.BaseField;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.Listener;
import jetbrains.jetpass.dao.api.MutableDAO;

public abstract class RemoteMutableDAO <I extends IdItem, J extends I, F extends BaseField> extends RemoteDAO<I, J, F> implements MutableDAO<I>, ObservableDAO<I> {
  /**
   * The list is not synchronized, and getListeners hands out the live list, so callers can change
   * it directly.
   */
  private List<Listener<I>> eventListeners = new ArrayList<Listener<I>>(0);

  public RemoteMutableDAO(FieldPartial<F> minimalPartial) {
    super(minimalPartial);
  }

  public I create(final I item) throws DataAccessException {
    J json;
    try {
      // The server response is used only for its id. The returned item is read back through get
      // after the sync, using _partial.
      json = doCreate(toJSON(item), _partial);
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, null);
    }
    // syncNow sits outside the try, so failures there are not wrapped.
    getRemoteAPI().syncNow();
    return get(json.getId());
  }

  public void update(final String id, final I item) throws DataAccessException {
    J json = toJSON(item);
    try {
      doUpdate(id, json);
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, id);
    }
    getRemoteAPI().syncNow();
  }

  public void delete(final String id) throws DataAccessException {
    get(id); // look the item up before deleting it
    try {
      doDelete(id);
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, id);
    }
    getRemoteAPI().syncNow();
  }

  /*
      events support
   */

  public void addListener(Listener<I> listener) {
    eventListeners.add(listener);
  }

  public void removeListener(Listener<I> listener) {
    eventListeners.remove(listener);
  }

  @Override
  public List<Listener<I>> getListeners() {
    return eventListeners;
  }

  protected abstract J doCreate(J json, FieldPartial<F> partial);

  protected abstract void doUpdate(String id, J json);

  protected abstract void doDelete(String id);

  protected abstract J toJSON(I item);
}
