/*
 * Keeps certificates in a remote service. Each create, update, delete, page fetch and single fetch
 * that the base class triggers is passed to a CertificateClient given through setClient.
 * Certificates go over the wire as CertificateJSON objects. setClient must be called before any of
 * these hooks run, because getClient returns the field as it stands and every hook calls a method
 * on it.
 */
package jetbrains.jetpass.dao.remote.api.ssl;

import java.util.HashMap;
import java.util.Map;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.CertificateClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.api.ssl.CertificateDAO;
import jetbrains.jetpass.dao.remote.api.RemoteItemAccessor;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.CertificateJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteCertificateDAO extends RemoteNamedMutableDAO<Certificate, CertificateJSON, Partial.Certificate> implements CertificateDAO {
  private CertificateClient myClient;
  /**
   * Starts empty with capacity one. This class only creates the map and returns it from the
   * getter; callers can still add or change entries through that reference.
   */
  private Map<Class<? extends CertificateJSON>, RemoteItemAccessor> myCertificateItemAccessor;

  public RemoteCertificateDAO() {
    // Gives the base class a default partial that selects only the ID and NAME fields.
    super(Partial.certificate(Partial.Certificate.ID, Partial.Certificate.NAME));
    setCertificateItemAccessor(new HashMap<Class<? extends CertificateJSON>, RemoteItemAccessor>(1));
  }

  @Override
  protected CertificateJSON doCreate(CertificateJSON item, FieldPartial<Partial.Certificate> partial) {
    return getClient().createCertificate(item, partial);
  }

  @Override
  protected void doUpdate(String id, CertificateJSON change) {
    getClient().updateCertificate(id, change);
  }

  @Override
  protected void doDelete(String id) {
    getClient().deleteCertificate(id);
  }

  @Override
  protected CertificateJSON toJSON(final Certificate item) {
    // A certificate that is already a CertificateJSON is sent as it is; any other implementation
    // is turned into a new CertificateJSON built from it.
    return item instanceof CertificateJSON ? (CertificateJSON)item : new CertificateJSON(item);
  }

  @Override
  protected FieldPartial<Partial.Certificate> createPartial(String fieldName) {
    // Turns one field name into a partial that selects that field alone.
    return Partial.certificate(new Partial.Certificate(fieldName));
  }

  @Override
  protected Page<CertificateJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Certificate> partial) {
    return getClient().getCertificatePage(filter, partial);
  }

  @Override
  protected CertificateJSON fetchItem(String id, FieldPartial<Partial.Certificate> partial) {
    return getClient().getCertificate(id, partial);
  }

  public CertificateClient getClient() {
    return myClient;
  }
  /**
   * This must be set before any CRUD or fetch hook runs.
   */
  public void setClient(CertificateClient value) {
    myClient = value;
  }
  public Map<Class<? extends CertificateJSON>, RemoteItemAccessor> getCertificateItemAccessor() {
    return myCertificateItemAccessor;
  }
  /**
   * Private, so the map reference is set only once, in the constructor.
   */
  private void setCertificateItemAccessor(Map<Class<? extends CertificateJSON>, RemoteItemAccessor> value) {
    myCertificateItemAccessor = value;
  }
}
