/*
 * Keeps this application's service registration in the hub. registerService creates the
 * registration and stores the returned id and secret in the settings entity. updateService merges
 * redirect URIs and the home URL into the existing registration. deregisterService deletes the
 * registration and clears the stored credentials. ensureRedirectUriExists reduces an incoming URL
 * to a root and calls updateService only when that root's authentication redirect is missing from
 * the cached redirectUris set. That cache is shared by these paths and is replaced wholesale,
 * never edited in place. Settings and the auth client wrapper are injected through setters.
 */
package jetbrains.youtrack.ring.sync;

import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.pojo.api.ServiceImpl;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.CentralManager;
import webr.framework.url.UrlUtil;

public class RingServiceManager {
  private static String SERVER_FLOW_REDIRECT_URI = "/ringAuthenticated";

  private static String[] REDIRECT_URIS = new String[]{"/", "/reports", "/dashboard", "/admin", SERVER_FLOW_REDIRECT_URI};
  protected static Log log = LogFactory.getLog(RingServiceManager.class);

  // note: mutable object
  private volatile Set<String> redirectUris = new HashSet<String>();

  private Entity mySettings;
  private AuthClientWrapper myAuthClientWrapper;

  public void ensureRedirectUriExists(String uri) {
    try {
      String normalized = toRedirectUriRoot(uri);
      // Only the root plus the server-flow suffix is looked up. If it is missing, updateService
      // adds all five suffixed URIs for that root. A malformed URI is logged as a warning and
      // nothing is updated.
      if (!redirectUris.contains(normalized + SERVER_FLOW_REDIRECT_URI)) {
        updateService(normalized);
      }
    } catch (MalformedURLException e) {
      if (log.isWarnEnabled()) {
        log.warn("Uri " + uri + "cannot be verified against redirect uri list", e);
      }
    }
  }

  // for a given url returns normalized root (protocol, host, port and path without the redirect suffix) to compare and add new redirect uris to redirectUris set
  public String toRedirectUriRoot(String uri) throws MalformedURLException {
    java.net.URL url = new URL(uri);
    StringBuilder builder = new StringBuilder(url.getProtocol());
    builder.append("://").append(url.getHost());
    // getPort returns -1 when the URL has no explicit port, so a default port is omitted while an
    // explicit ":80" is kept. The query and fragment never reach the root.
    if (url.getPort() != -1) {
      builder.append(":").append(url.getPort());
    }
    String path = url.getPath();
    int index = path.lastIndexOf(SERVER_FLOW_REDIRECT_URI);
    if (index == -1) {
      if (path.endsWith("/")) {
        builder.append(path.substring(0, path.length() - 1));
      } else {
        builder.append(path);
      }
    } else {
      builder.append(path.substring(0, index));
    }
    return builder.toString();
  }

  /**
   * Copies the given URIs into a new sorted concurrent set and swaps the reference. The caller's
   * set is not kept.
   */
  public synchronized void updateRedirectUris(Set<String> uris) {
    redirectUris = new ConcurrentSkipListSet<String>(uris);
  }

  public void registerService(boolean reregister) {
    ServiceJSON youtrack = new ServiceJSON();
    // With reregister true, the stored id and secret are not sent even when present. Otherwise,
    // non-empty stored values are sent with the request.
    if (isNotEmptyServiceId((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null)) && !reregister) {
      youtrack.setId((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    }
    if (isNotEmptySecret((String) PrimitiveAssociationSemantics.get(getSettings(), "secret", String.class, null)) && !reregister) {
      youtrack.setSecret((String) PrimitiveAssociationSemantics.get(getSettings(), "secret", String.class, null));
    }
    youtrack.setName(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    youtrack.setApplicationName(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    youtrack.setVersion(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
    youtrack.setVendor("JetBrains");
    final String homeUrl = UrlUtil.getGlobalBaseUrl();
    if (homeUrl != null) {
      youtrack.setHomeUrl(normalizeUrl(homeUrl));
    } else {
      youtrack.setHomeUrl("http://127.0.0.1");
    }
    // Sends whatever the cache holds at this moment, which may be empty.
    youtrack.setRedirectUris(new ArrayList<String>(redirectUris));
    youtrack.setIconUrl(computeIconUrl());
    final BaseAccountsClient accountsClient = getAuthClientWrapper().getAnonymousAccountsClient();
    // Only the id and secret are requested back. Both overwrite the values stored in the settings
    // entity.
    youtrack = accountsClient.getServiceClient().createService(youtrack, Partial.service(Partial.Service.ID, Partial.Service.SECRET));
    PrimitiveAssociationSemantics.set(getSettings(), "serviceId", youtrack.getId(), String.class);
    PrimitiveAssociationSemantics.set(getSettings(), "secret", youtrack.getSecret(), String.class);
  }

  public synchronized void updateService(String additionalRedirectUri) {
    // Looks up the registration by the id in the "ringSettings" bean, not through getSettings.
    final Service service = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getServiceDAO().get((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "serviceId", String.class, null));
    final ServiceImpl updatedService = new ServiceImpl();

    // Starts from the hub's current redirect URIs in a TreeSet, which sorts and deduplicates them.
    // Re-adding a root that is already present leaves the list unchanged.
    Set<String> redirectUris = new TreeSet<String>();
    if (service.getRedirectUris() != null) {
      for (String url : service.getRedirectUris()) {
        redirectUris.add(url);
      }
    }
    if (additionalRedirectUri != null) {
      addUriRoot(additionalRedirectUri, redirectUris);
    }

    // update baseUrl
    final String currentBaseUrl = (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "baseUrl", String.class, null);
    final String oldBaseUrl = service.getHomeUrl();
    // The home URL is sent only when a base URL is configured and differs from the hub's home URL.
    // Otherwise it stays unset in the update.
    if (currentBaseUrl != null && !currentBaseUrl.equals(oldBaseUrl)) {
      updatedService.setHomeUrl(normalizeUrl(currentBaseUrl));
    }

    updatedService.setRedirectUris(new ArrayList<String>(redirectUris));
    ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getServiceDAO().update(service.getId(), updatedService);
    // The cache is assigned only after the remote update returns. It then mirrors the list just
    // sent, and an exception from the update leaves the old cache in place.
    this.redirectUris = redirectUris;
  }

  public void deregisterService() {
    // Nothing happens when no service id is stored. Otherwise the authenticated client, rather
    // than the anonymous one used for creation, deletes the service, and then both id and secret
    // are cleared.
    if (isEmptyServiceId((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null))) {
      return;
    }
    getAuthClientWrapper().getAccountsClient().getServiceClient().deleteService((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    PrimitiveAssociationSemantics.set(getSettings(), "serviceId", null, String.class);
    PrimitiveAssociationSemantics.set(getSettings(), "secret", null, String.class);
  }

  private String computeIconUrl() {
    try {
      ClassLoader loader = MetaDataRingSyncAdapter.class.getClassLoader();
      // Embeds the bundled icon as a PNG data URI. Any exception is logged as a warning, and null
      // is returned as the icon URL.
      return new DataURI("image/png", loader.getResourceAsStream("smartui/img/default/youtrack-sign-48.png")).getDataURI();
    } catch (Exception e) {
      if (log.isWarnEnabled())
        log.warn("Can't fetch an icon for YouTrack Ring service", e);
      return null;
    }
  }

  // adds protocol if not set
  private String normalizeUrl(String url) {
    if (url.startsWith("http")) {
      return url;
    } else {
      return "http://" + url;
    }
  }

  private void addUriRoot(final String base, final Collection<String> urls) {
    // Appends each suffix to base in array order. base is used exactly as given, so the caller
    // must pass a normalized root.
    Sequence.fromIterable(Sequence.<String>fromArray(REDIRECT_URIS)).visitAll(new IVisitor<String>() {
      public void visit(String it) {
        urls.add(base + it);
      }
    });
  }


  public Entity getSettings() {
    return mySettings;
  }

  public void setSettings(Entity value) {
    mySettings = value;
  }

  public AuthClientWrapper getAuthClientWrapper() {
    return myAuthClientWrapper;
  }

  public void setAuthClientWrapper(AuthClientWrapper value) {
    myAuthClientWrapper = value;
  }

  /**
   * These helpers and isEmptyServiceId are plain null-or-empty checks on a string.
   */
  public static boolean isNotEmptyServiceId(final String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptySecret(final String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isEmptyServiceId(final String str) {
    return str == null || str.length() == 0;
  }
}
