// Stand-in for the sign-in server's client library: checks that an access token is signed by the sign-in server, unexpired and meant for a service.
package com.intellij.hub.auth.oauth2.provider;

import com.intellij.hub.auth.InvalidTokenException;
import com.intellij.hub.auth.oauth2.provider.source.BaseDSAPublicKeySource;
import com.intellij.hub.auth.oauth2.token.AccessToken;

import java.security.GeneralSecurityException;
import java.security.Signature;

public class AccessTokenVerifier {
  public static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

  private final String serviceId;
  private final BaseDSAPublicKeySource keySource;

  public AccessTokenVerifier(String serviceId, BaseDSAPublicKeySource keySource) {
    this.serviceId = serviceId;
    this.keySource = keySource;
  }

  public void verify(AccessToken token) throws InvalidTokenException {
    boolean valid;
    try {
      Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
      signature.initVerify(keySource.getKey(token.getKeyVersion()));
      signature.update(token.getSignedContent());
      valid = signature.verify(token.getSignature());
    } catch (GeneralSecurityException e) {
      throw new InvalidTokenException("Can't verify access token signature", e);
    }
    if (!valid) {
      throw new InvalidTokenException("Access token signature is invalid");
    }
    if (token.isExpired()) {
      throw new InvalidTokenException("Access token has expired");
    }
    if (!serviceId.equals(token.getClient()) && !token.getScope().contains(serviceId)) {
      throw new InvalidTokenException("Access token is not issued for service " + serviceId);
    }
  }
}
