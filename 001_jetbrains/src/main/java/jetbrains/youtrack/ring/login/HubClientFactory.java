/*
 * Holds the current set of HTTP clients for the accounts service and rebuilds the set whenever
 * trust storage or the connection settings change. start registers the two entity listeners and
 * builds the first set; stop removes the listeners but keeps the last clients. Readers take the
 * volatile reference without locking, and rebuilds are synchronized so they never overlap. If a
 * rebuild throws, the previous clients stay in place, or null before any success, and only a
 * warning is logged.
 */
package jetbrains.youtrack.ring.login;

import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.youtrack.ssl.core.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HubClientFactory {

  protected static Log log = LogFactory.getLog(HubClientFactory.class);

  private final TrustedStoreListener trustedStoreListener = new TrustedStoreListener();
  private final RingSettingsListener ringSettingsListener = new RingSettingsListener();

  /**
   * Volatile so that a set swapped in on a listener thread is seen by request threads. It stays
   * null until the first build succeeds.
   */
  private volatile HubClients clients;

  public void start() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("TrustStorage", trustedStoreListener);
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("RingSettings", ringSettingsListener);
    updateClients();
  }

  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("TrustStorage", trustedStoreListener);
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("RingSettings", ringSettingsListener);
  }

  public HubClients getClients() {
    return clients;
  }

  private synchronized void updateClients() {
    try {
      // A whole new set is built from a fresh settings snapshot and published in one assignment,
      // so readers never see old and new clients mixed.
      clients = new HubClients(new ConnectOptionsState((Entity) ServiceLocator.getBean("ringSettings")));
      if (log.isDebugEnabled()) {
        log.debug("Hub clients have been updated with new connection settings");
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Ring rest clients cannot be initialized: "+e.getMessage());
      }
    }
  }

  /**
   * Rebuilds the clients after trust storage changes, in the asynchronous update callback; each
   * rebuild creates a new SSL context through SSLContextFactory.
   */
  private class TrustedStoreListener extends EntityAdapter<Entity> {
    @Override
    public void updatedAsync(final Entity old, final Entity current) {
      updateClients();
    }
  }

  /**
   * Rebuilds the clients in the synchronous update callback, so the new clients are in place when
   * the settings update returns.
   */
  private class RingSettingsListener extends EntityAdapter<Entity> {
    @Override
    public void updatedSync(Entity old, Entity current) {
      updateClients();
    }
  }

  /**
   * Three accounts clients and one OAuth2 client, all built from one options snapshot and one
   * client configuration.
   */
  protected static class HubClients {
    private final BaseAccountsClient accountsClient;
    private final BaseAccountsClient accountsClientWithLongTimeout;
    private final BaseAccountsClient anonymousAccountsClient;
    private final OAuth2Client oauthClient;
    protected final ConnectOptionsState options;

    @SuppressWarnings("unchecked")
    public HubClients(ConnectOptionsState options) {
      this.options = options;
      final ClientConfig clientConfig = new DefaultClientConfig();
      // Jersey HTTPS properties pair a host name check done by the platform default verifier with
      // an SSL context from SSLContextFactory. Both underlying HubClient instances share this
      // configuration.
      clientConfig.getProperties().put("com.sun.jersey.client.impl.urlconnection.httpsProperties",
                                  new HTTPSProperties(new FriendlyHostNameVerifier(), SSLContextFactory.createSSLContext(null)));
      HubClient hubClient = hubClient(clientConfig, false);
      HubClient hubClientForRemoteApi = hubClient(clientConfig, true);
      this.accountsClient = hubClient.getAccountsClient(options.getServiceId(), options.getServiceSecret());
      // Null service id and secret give a client that sends no service credentials.
      this.anonymousAccountsClient = hubClient.getAccountsClient(null, null);
      oauthClient = hubClient.getOAuthClient();
      // Same credentials as accountsClient, but it is built on the long-timeout client.
      this.accountsClientWithLongTimeout = hubClientForRemoteApi.getAccountsClient(options.getServiceId(), options.getServiceSecret());
    }

    /**
     * The options hold seconds and the builder takes milliseconds. The default 10 becomes 10000,
     * and the long 600 becomes 600000. Each client also gets the hubFilterStack filter.
     */
    private HubClient hubClient(ClientConfig config, boolean longTimeouts) {
      final HubClient.HubClientBuilder builder = HubClient.builder(config)
        .baseUrl(options.getUrl())
        .connectTimeout((longTimeouts ? options.getLongConnectTimeout() : options.getConnectTimeout()) * 1000)
        .readTimeout((longTimeouts ? options.getLongReadTimeout() : options.getReadTimeout()) * 1000);
      builder.getClient().addFilter((HubClientFilterStack) ServiceLocator.getBean("hubFilterStack"));
      return builder.build();
    }

    public BaseAccountsClient accountsClient() {
      return accountsClient;
    }

    public BaseAccountsClient accountsClientForRemoteApi() {
      return accountsClientWithLongTimeout;
    }

    public BaseAccountsClient anonymousAccountsClient() {
      return anonymousAccountsClient;
    }

    public OAuth2Client oauthClient() {
      return oauthClient;
    }

    // Delegates to the platform default host name verifier
    private class FriendlyHostNameVerifier implements HostnameVerifier {
      @Override
      public boolean verify(String string, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(string, session);
      }
    }
  }
}
