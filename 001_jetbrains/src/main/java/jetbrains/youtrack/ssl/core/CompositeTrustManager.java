/*
 * Accepts a certificate chain when either of two wrapped X509 trust managers accepts it, so two
 * sets of trusted roots act as one. Each check runs the first delegate and falls back to the
 * second only when the first throws a CertificateException. It fails only when both do. The two
 * helper methods turn the exception into a return value, so both failures can be logged at error
 * level before a new exception is thrown. Accepted issuers are the two delegates' lists joined in
 * delegate order.
 */
package jetbrains.youtrack.ssl.core;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompositeTrustManager implements X509TrustManager {
  protected static Log log = LogFactory.getLog(CompositeTrustManager.class);

  /**
   * Order matters: delegate1 is always consulted first, and its issuers come first.
   */
  private X509TrustManager delegate1;
  private X509TrustManager delegate2;

  public CompositeTrustManager(X509TrustManager delegate1, X509TrustManager delegate2) {
    this.delegate1 = delegate1;
    this.delegate2 = delegate2;
  }


  public X509Certificate[] getAcceptedIssuers() {
    X509Certificate[] del1Issuers = delegate1.getAcceptedIssuers();
    int l1 = del1Issuers.length;
    X509Certificate[] del2Issuers = delegate2.getAcceptedIssuers();
    int l2 = del2Issuers.length;
    // Copies delegate1's issuers into an array sized for both lists, then fills the tail. With 3
    // and 2 issuers the result has 5: indexes 0 to 2 from delegate1 and 3 to 4 from delegate2.
    // Duplicates are kept.
    X509Certificate[] issuers = Arrays.copyOf(del1Issuers, l1 + l2);
    System.arraycopy(del2Issuers, 0, issuers, l1, l2);
    return issuers;
  }

  public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
    // 1st delegate
    CertificateException e1 = checkST(delegate1, certChain, authType);
    // A null result means the delegate accepted the chain; any other value is the exception it
    // threw.
    if (e1 == null) {
      return;
    }

    // 2nd delegate
    CertificateException e2 = checkST(delegate2, certChain, authType);
    if (e2 == null) {
      return;
    }

    // both delegates failed
    if (log.isErrorEnabled()) {
      log.error("checkServerTrusted using " + delegate1 + " failed", e1);
    }

    if (log.isErrorEnabled()) {
      log.error("checkServerTrusted using " + delegate2 + " failed", e2);
    }

    // The thrown exception carries neither delegate's exception as its cause; the details are only
    // in the error log above.
    throw new CertificateException("Non of the delegates checked the chain successfully");
  }

  /**
   * Only CertificateException is caught, so a runtime exception from the delegate propagates at
   * once and skips the fallback. Failures are logged at debug level here because one delegate
   * failing is not yet final.
   */
  private CertificateException checkST(X509TrustManager delegate, X509Certificate[] certChain, String authType) {
    try {
      delegate.checkServerTrusted(certChain, authType);
      return null;
    } catch (CertificateException e) {
      if (log.isDebugEnabled()) {
        log.debug("checkServerTrusted using " + delegate + " failed", e);
      }
      return e;
    }
  }

  /**
   * Same first-then-second fallback as checkServerTrusted, applied to client chains.
   */
  public void checkClientTrusted(X509Certificate[] certChain, String authType) throws CertificateException {

    CertificateException e1 = checkCT(delegate1, certChain, authType);
    if (e1 == null) {
      return;
    }

    CertificateException e2 = checkCT(delegate2, certChain, authType);
    if (e2 == null) {
      return;
    }

    if (log.isErrorEnabled()) {
      log.error("checkClientTrusted using " + delegate1 + " failed", e1);
    }

    if (log.isErrorEnabled()) {
      log.error("checkClientTrusted using " + delegate2 + " failed", e2);
    }

    throw new CertificateException("None of the delegates checked the chain successfully");
  }

  private CertificateException checkCT(X509TrustManager delegate, X509Certificate[] certChain, String authType) {
    try {
      delegate.checkClientTrusted(certChain, authType);
      return null;
    } catch (CertificateException e) {
      if (log.isDebugEnabled()) {
        log.debug("checkClientTrusted using " + delegate + " failed", e);
      }
      return e;
    }
  }

}
