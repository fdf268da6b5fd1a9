/*
 * A named store that lists certificate infos and also exposes one certificate info by itself.
 */
package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.NamedItem;

public interface KeyStore extends NamedItem {
    Iterable<? extends CertificateInfo> getCertificates();

    CertificateInfo getCertificate();
}
