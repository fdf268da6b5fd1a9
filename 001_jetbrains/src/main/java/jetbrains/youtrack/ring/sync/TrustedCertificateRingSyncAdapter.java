/*
 * Chooses between two certificate-to-Hub adapters from isPermissionManagementEnabled. The base
 * adapter adds no behaviour here beyond logging that listener registration is skipped. The nested
 * subclass pushes each local storage entry to Hub as a certificate through the Hub certificate
 * client. When an entry is added, it records the returned Hub id on the entry, and later updates
 * and deletes look that id up again. Its registerHubEventListeners attaches a
 * TrustStoreRingEventListener.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.security.cert.CertificateEncodingException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.client.accounts.CertificateClient;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.CertificateJSON;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.CertificateWrapper;
import jetbrains.youtrack.ssl.keystore.StorageEntryImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

public class TrustedCertificateRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {
  /**
   * Both instances are created once and shared; get hands one of them out on every call.
   */
  private static TrustedCertificateRingSyncAdapter DO_NOTHING = new TrustedCertificateRingSyncAdapter();
  private static TrustedCertificateRingSyncAdapter EXPORT_INTO_HUB = new TrustedCertificateRingSyncAdapter.ExternalHubSyncAdapter();
  protected static Log log = LogFactory.getLog(TrustedCertificateRingSyncAdapter.class);

  public TrustedCertificateRingSyncAdapter() {}

  public void registerHubEventListeners() {
    if (log.isInfoEnabled()) {
      log.info("Skipping Hub event listeners for SSL truststore - feature flag is disabled");
    }
  }

  public static TrustedCertificateRingSyncAdapter get() {
    // Evaluated on every call, so a change in the flag takes effect on the next lookup without any
    // new instance.
    return isPermissionManagementEnabled() ? EXPORT_INTO_HUB : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends TrustedCertificateRingSyncAdapter {
    private ExternalHubSyncAdapter() {
    }

    /**
     * Stores the Hub id on the entry before returning it; update and remove rely on that id being
     * present.
     */
    public String add(Entity storageEntry) {
      Certificate created = client().createCertificate(this.toCertificateDto(storageEntry), null);
      this.setAssociatedHubId(storageEntry, created.getId());
      return created.getId();
    }

    public void update(Entity storageEntry) {
      client().updateCertificate(this.getAssociatedHubIdOrFail(storageEntry), this.toCertificateDto(storageEntry));
    }

    public void remove(Entity storageEntry) {
      client().deleteCertificate(this.getAssociatedHubIdOrFail(storageEntry));
    }

    private CertificateClient client() {
      return (((RemoteAPI) (ServiceLocator.getBean("ringRemoteApi")))).getCertificateDAO().getClient();
    }

    /**
     * Copies the entry name, the public key algorithm and the Base64 text of the encoded
     * certificate into a Hub certificate DTO.
     */
    private CertificateJSON toCertificateDto(Entity entry) {
      CertificateJSON json = new CertificateJSON();
      CertificateWrapper wrapper = new CertificateWrapper((((StorageEntryImpl) DnqUtils.getPersistentClassInstance(entry, "StorageEntry"))).getCertificate(entry));
      json.setName((String) PrimitiveAssociationSemantics.get(entry, "name", String.class, null));
      json.setAlgorithm(wrapper.getPublicKeyAlgorithm());
      try {
        // If encoding fails, the warning is logged and the DTO is still returned without data, so
        // add or update goes ahead with name and algorithm only.
        json.setData(Base64.getEncoder().encodeToString((((StorageEntryImpl) DnqUtils.getPersistentClassInstance(entry, "StorageEntry"))).getCertificate(entry).getEncoded()));
      } catch (CertificateEncodingException Ex) {
        if (log.isWarnEnabled()) {
          log.warn("Unable to serialize certificate for export", Ex);
        }
      }
      return json;
    }

    public void registerHubEventListeners() {
      (((RemoteAPI) (ServiceLocator.getBean("ringRemoteApi")))).getCertificateDAO().addListener(new TrustStoreRingEventListener());
    }
  }
}
