// Stand-in for the sign-in server's client library: the sign-in server's public key, published as "<version>.<Base64 of the X.509 encoded DSA key>".
package com.intellij.hub.auth.oauth2.provider.source;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class KeyAndVersion {
  private final PublicKey key;
  private final String version;

  public KeyAndVersion(PublicKey key, String version) {
    this.key = key;
    this.version = version;
  }

  public static KeyAndVersion parse(String published) throws KeyLoadException {
    int dot = published.indexOf('.');
    if (dot <= 0) {
      throw new KeyLoadException("Malformed public key: no version");
    }
    try {
      byte[] encoded = Base64.getDecoder().decode(published.substring(dot + 1).trim());
      PublicKey key = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(encoded));
      return new KeyAndVersion(key, published.substring(0, dot));
    } catch (IllegalArgumentException e) {
      throw new KeyLoadException(e);
    } catch (GeneralSecurityException e) {
      throw new KeyLoadException(e);
    }
  }

  public PublicKey getKey() {
    return key;
  }

  public String getVersion() {
    return version;
  }
}
