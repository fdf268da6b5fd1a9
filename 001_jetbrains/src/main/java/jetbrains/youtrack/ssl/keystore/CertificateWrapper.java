/*
 * Exposes a certificate's display fields through one API, whether or not it is an X509
 * certificate. When the certificate is of another kind, the X509-only fields fall back to fixed
 * values such as 0 or "Unknown". getProperties gathers the fields into an ordered map from labels
 * to strings. It renders the validity dates in a given time zone and the application's locale.
 */
package jetbrains.youtrack.ssl.keystore;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTimeZone;

/**
 * Hides difference between X509Certificate and ordinary Certificate.
 */
public class CertificateWrapper {

  /**
   * Set only when the wrapped certificate is X509; most getters test this field to choose between
   * real data and a fallback.
   */
  private X509Certificate X509cert;

  private Certificate cert;

  public CertificateWrapper(final Certificate certificate) {
    if (certificate instanceof X509Certificate) {
      X509cert = (X509Certificate) certificate;
      cert = certificate;
    } else {
      X509cert = null;
      cert = certificate;
    }
  }

  public String getType() {
    // Falls back to the plain certificate's type, and to an empty string when the constructor was
    // given null.
    return X509cert != null ? X509cert.getType() : cert != null ? cert.getType() : "";
  }

  public Long getValidFrom() {
    // Milliseconds since the epoch, or 0 when there is no X509 data.
    return X509cert != null ? X509cert.getNotBefore().getTime() : 0;
  }

  public Long getValidTo() {
    return X509cert != null ? X509cert.getNotAfter().getTime() : 0;
  }

  public String getIssuedTo() {
    if (X509cert == null) return "Unknown";

    final String subject = X509cert.getSubjectDN().getName();
    return subject;
  }

  public String getIssuedBy() {
    if (X509cert == null) return "Unknown";

    final String issuer = X509cert.getIssuerDN().getName();
    return issuer;
  }

  public int getVersion() {
    return X509cert != null ? X509cert.getVersion() : 0;
  }

  public String getSerialNumber() {
    // Hexadecimal without a prefix: a serial number of 255 gives "ff".
    return X509cert != null ? X509cert.getSerialNumber().toString(16) : "Unknown";
  }

  public String getPublicKeyAlgorithm() {
    if (X509cert == null) return "Unknown";

    final PublicKey key = X509cert.getPublicKey();
    // Upper-cased so that "rsa" and "RSA" match alike.
    final String alg = key.getAlgorithm().toUpperCase();
    int length = 0;
    if (alg.equals("DSA")) {
      DSAPublicKey dsaKey = (DSAPublicKey) key;
      // For DSA, the reported size is the bit length of the public value y.
      length = dsaKey.getY().bitLength();
    } else if (alg.equals("RSA")) {
      RSAPublicKey rsaKey = (RSAPublicKey) key;
      length = rsaKey.getModulus().bitLength();
    }

    // A 2048-bit RSA key yields "RSA(2048)". An algorithm other than DSA or RSA, such as EC,
    // yields just its name.
    return alg + (length != 0 ? "(" + length + ")" : "");
  }

  public Map<String, String> getProperties(DateTimeZone tz) {
    // The LinkedHashMap keeps insertion order (access order is off), so labels come out in the
    // order they are put below. A non-X509 certificate yields only the type entry.
    Map<String, String> properties = MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));

    MapSequence.fromMap(properties).put("Certificate type", getType());

    if (wrapsX509()) {
      MapSequence.fromMap(properties).put("Version", String.valueOf(getVersion()));
      MapSequence.fromMap(properties).put("Serial number", getSerialNumber());
      MapSequence.fromMap(properties).put("Issued by", getIssuedBy());
      MapSequence.fromMap(properties).put("Issued to", getIssuedTo());
      // The epoch milliseconds are moved into tz, then printed with the humanDateTime format.
      MapSequence.fromMap(properties).put("Valid from", DateTimeOperations.print(DateTimeOperations.convert(getValidFrom(), tz), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()));
      MapSequence.fromMap(properties).put("Valid to", DateTimeOperations.print(DateTimeOperations.convert(getValidTo(), tz), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()));
      MapSequence.fromMap(properties).put("Public key", getPublicKeyAlgorithm());
    }

    return properties;
  }

  public boolean wrapsX509() {
    return X509cert != null;
  }

}
