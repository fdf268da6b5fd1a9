/*
 * Checks OpenID nonces: each call first purges stored nonces older than the maximum age, then
 * passes the time in milliseconds, the OP URL entity and the nonce to checkAndCreateNonce,
 * returning 0 when it reports true and 1 otherwise.
 */
package jetbrains.charisma.openid.persistence;

import java.util.Date;

import org.openid4java.consumer.AbstractNonceVerifier;

public class DNQNonceVerifier extends AbstractNonceVerifier {

  public DNQNonceVerifier(int maxAgeSeconds) {
    super(maxAgeSeconds);
  }

  protected int seen(Date now, String opUrl, String nonce) {
    OpenIdNonceImpl.cleanupExpired(_maxAgeSeconds);
    if (OpenIdNonceImpl.checkAndCreateNonce(DNQConsumerAssociationStore.dateTimeFromDate(now), OpenIdOpURLImpl.getOrCreateOpURL(opUrl), nonce)) {
      return 0;
    }
    return 1;
  }
}
