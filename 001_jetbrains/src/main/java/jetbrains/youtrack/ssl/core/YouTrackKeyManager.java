/*
 * Restricts an X509 key manager to one key store alias, read once from the entry entity's
 * keystoreAlias attribute. Every alias choice or listing returns that alias, ignoring key type,
 * issuers and socket. Key or chain lookups for any other alias are refused with
 * IllegalArgumentException before they reach the delegate.
 */
package jetbrains.youtrack.ssl.core;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import jetbrains.exodus.entitystore.Entity;

public class YouTrackKeyManager implements X509KeyManager {

  private String alias;

  private X509KeyManager delegate;

  public YouTrackKeyManager(X509KeyManager delegate, Entity entry) {
    // May be null if the entity has no alias; the listing methods then return a one-element array
    // holding null.
    alias = (String) PrimitiveAssociationSemantics.get(entry, "keystoreAlias", String.class, null);

    this.delegate = delegate;
  }

  public PrivateKey getPrivateKey(String alias) {
    checkAlias(alias);
    return delegate.getPrivateKey(alias);
  }

  public X509Certificate[] getCertificateChain(String alias) {
    checkAlias(alias);
    return delegate.getCertificateChain(alias);
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return alias;
  }

  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return new String[]{alias};
  }

  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
    return alias;
  }

  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return new String[]{alias};
  }

  /**
   * notEqualNullSafe treats two nulls as equal. With a stored alias of "a", the alias "a" passes,
   * while "b" or null throws.
   */
  private void checkAlias(String alias) {
    if (notEqualNullSafe(alias, this.alias)) {
      throw new IllegalArgumentException("No entry under alias '" + alias + "' or it's illegal to use it in this context");
    }
  }

  private static boolean notEqualNullSafe(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

}
