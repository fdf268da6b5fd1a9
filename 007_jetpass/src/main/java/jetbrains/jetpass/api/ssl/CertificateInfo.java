package jetbrains.jetpass.api.ssl;

import java.util.Calendar;

/**
 * Provides read-only view over X509 certificate info.
 */
public interface CertificateInfo {
    /**
     * Returns type of the certificate.
     */
    String getType();

    /**
     * Returns certificate version.
     */
    Integer getVersion();

    /**
     * Returns serial number of the certificate.
     */
    String getSerialNumber();

    /**
     * Returns issuer.
     */
    String getIssuedBy();

    /**
     * Returns the subject distinguished name.
     */
    String getIssuedTo();

    /**
     * Returns certificate validity start date.
     */
    Calendar getValidFrom();

    /**
     * Returns certificate validity end date.
     */
    Calendar getValidTo();

    /**
     * Returns algorithm.
     */
    String getAlgorithm();
}
