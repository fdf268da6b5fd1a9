/*
 * A named certificate that carries its certificate info plus a data string.
 */
package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.NamedItem;

public interface Certificate extends NamedItem, CertificateInfo {
    String getData();
}
