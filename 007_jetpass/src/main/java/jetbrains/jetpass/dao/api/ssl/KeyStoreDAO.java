/*
 * Named, mutable data access contract for key stores that adds nothing beyond the shared
 * contracts.
 */
package jetbrains.jetpass.dao.api.ssl;

import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;

public interface KeyStoreDAO extends NamedDAO<KeyStore>, MutableDAO<KeyStore> {
}
