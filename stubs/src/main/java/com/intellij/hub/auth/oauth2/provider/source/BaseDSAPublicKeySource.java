// Stand-in for the sign-in server's client library: the sign-in server's current public key, loaded on demand and again when a token names another version.
package com.intellij.hub.auth.oauth2.provider.source;

import java.security.PublicKey;

public abstract class BaseDSAPublicKeySource {
  private volatile KeyAndVersion current;

  protected abstract KeyAndVersion loadKey() throws KeyLoadException;

  public PublicKey getKey(String version) throws KeyLoadException {
    KeyAndVersion key = current;
    if (key == null || !key.getVersion().equals(version)) {
      synchronized (this) {
        key = current;
        if (key == null || !key.getVersion().equals(version)) {
          key = loadKey();
          current = key;
        }
      }
    }
    if (!key.getVersion().equals(version)) {
      throw new KeyLoadException("Unknown public key version " + version);
    }
    return key.getKey();
  }
}
