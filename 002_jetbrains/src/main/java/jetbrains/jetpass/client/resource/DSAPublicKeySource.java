/*
 * Supplies the base DSA key source with the hub's public key. It fetches the key text through the
 * HubClient's OAuth client and parses it into a KeyAndVersion. A null or empty body fails with an
 * unchecked IllegalStateException. HTTP failures are mapped to the key-source exception types.
 */
package jetbrains.jetpass.client.resource;

import com.intellij.hub.auth.oauth2.provider.source.BaseDSAPublicKeySource;
import com.intellij.hub.auth.oauth2.provider.source.KeyAndVersion;
import com.intellij.hub.auth.oauth2.provider.source.KeyLoadException;
import com.intellij.hub.auth.oauth2.provider.source.UnexpectedKeyResponseCodeException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;

public class DSAPublicKeySource extends BaseDSAPublicKeySource {
  private final HubClient client;

  public DSAPublicKeySource(HubClient client) {
    this.client = client;
  }

  @Override
  @NotNull
  protected KeyAndVersion loadKey() throws KeyLoadException {
    try {
      final String key = client.getOAuthClient().getPublicKey();

      if (key != null && key.length() != 0) {
        return KeyAndVersion.parse(key);
      } else {
        // This exception is not caught below, so it propagates unchecked rather than as
        // KeyLoadException.
        throw new IllegalStateException("Hub returned empty response instead of public auth key");
      }

    } catch (UniformInterfaceException e) {
      final int code = e.getResponse().getStatus();

      // A 404, for example, becomes UnexpectedKeyResponseCodeException(404); an exception reported
      // with status 200 is wrapped as a general KeyLoadException.
      if (code != ClientResponse.Status.OK.getStatusCode()) {
        throw new UnexpectedKeyResponseCodeException(code);
      } else {
        throw new KeyLoadException(e);
      }
    }
  }
}
