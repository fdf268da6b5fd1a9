/*
 * Contract for a DAO that exposes its list of change listeners for items of type T.
 */
package jetbrains.jetpass.dao.remote.api;

import java.util.List;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.dao.api.Listener;

public interface ObservableDAO<T extends IdItem> {

  List<Listener<T>> getListeners();
}
