// Stand-in for the sign-in server's client library: a signed access token. Form: "<key version>.<payload>.<signature>",
// payload and signature in URL-safe Base64; the payload holds the lines user, client, scope
// (space separated, each scope encoded by ScopeUtil) and expiry time in milliseconds. The
// signature is SHA1withDSA over "<key version>.<payload>" with the server's key of that version.
package com.intellij.hub.auth.oauth2.token;

import com.intellij.hub.auth.InvalidTokenException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class AccessToken {
  public static final String SCHEME = "Bearer";

  private final String raw;
  private final String keyVersion;
  private final String user;
  private final String client;
  private final List<String> scope;
  private final long expires;
  private final byte[] signature;

  private AccessToken(String raw, String keyVersion, String user, String client, List<String> scope, long expires, byte[] signature) {
    this.raw = raw;
    this.keyVersion = keyVersion;
    this.user = user;
    this.client = client;
    this.scope = scope;
    this.expires = expires;
    this.signature = signature;
  }

  public static boolean isBearer(String header) {
    return header != null && header.regionMatches(true, 0, SCHEME + " ", 0, SCHEME.length() + 1);
  }

  public static AccessToken decodeHeader(String header) throws InvalidTokenException {
    if (!isBearer(header)) {
      throw new InvalidTokenException("Not a Bearer authorization header");
    }
    return decode(header.substring(SCHEME.length() + 1).trim());
  }

  public static AccessToken decode(String raw) throws InvalidTokenException {
    if (raw == null) {
      throw new InvalidTokenException("Empty access token");
    }
    String[] parts = raw.split("\\.");
    if (parts.length != 3) {
      throw new InvalidTokenException("Malformed access token");
    }
    try {
      String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
      String[] lines = payload.split("\n", -1);
      if (lines.length != 4) {
        throw new InvalidTokenException("Malformed access token payload");
      }
      List<String> scope = new ArrayList<String>();
      for (String s : lines[2].split(" ")) {
        if (s.length() > 0) {
          scope.add(ScopeUtil.decode(s));
        }
      }
      return new AccessToken(raw, parts[0], lines[0], lines[1], Collections.unmodifiableList(scope), Long.parseLong(lines[3]), Base64.getUrlDecoder().decode(parts[2]));
    } catch (IllegalArgumentException e) {
      throw new InvalidTokenException("Malformed access token", e);
    }
  }

  /**
   * Id of the user the token is issued to; empty for a token a service got for itself.
   */
  public String getUser() {
    return user;
  }

  /**
   * Id of the service that requested the token.
   */
  public String getClient() {
    return client;
  }

  /**
   * Ids of the services the token gives access to.
   */
  public List<String> getScope() {
    return scope;
  }

  public long getExpires() {
    return expires;
  }

  public boolean isExpired() {
    return expires < System.currentTimeMillis();
  }

  public String getKeyVersion() {
    return keyVersion;
  }

  /**
   * The bytes the signature is made over.
   */
  public byte[] getSignedContent() {
    return raw.substring(0, raw.lastIndexOf('.')).getBytes(StandardCharsets.UTF_8);
  }

  public byte[] getSignature() {
    return signature.clone();
  }

  public String getRaw() {
    return raw;
  }

  public String encodeHeader() {
    return SCHEME + " " + raw;
  }

  @Override
  public String toString() {
    return raw;
  }
}
