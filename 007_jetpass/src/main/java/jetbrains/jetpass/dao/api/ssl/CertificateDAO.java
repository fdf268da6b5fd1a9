/*
 * Named, mutable data access contract for SSL certificates that adds nothing to the shared
 * contracts.
 */
package jetbrains.jetpass.dao.api.ssl;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;

public interface CertificateDAO extends NamedDAO<Certificate>, MutableDAO<Certificate> {
}
