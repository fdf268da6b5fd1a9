package jetbrains.jetpass.client.accounts;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.URL;

import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow;
import jetbrains.jetpass.client.resource.RequestValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Legacy accounts management client.
 *
 * New clients should use the Hub Client obtained with the
 * {@link #getHubClient()} method.
 */
@Deprecated
public class AccountsClient extends BaseAccountsClient {
    private WebResource rootResource;
    private String baseURL;

    /**
     * Null means anonymous requests; set only by setServiceCredentials and cleared by every
     * setBaseURL.
     */
    private OAuth2TokenFlow holder;
    private String clientServiceId;

    private RequestValidator validator;
    /**
     * Shared by every HubClient this object builds, so timeouts and base URL set on it apply to
     * later builds.
     */
    private final HubClient.HubClientBuilder hubClientBuilder;

    /**
     * Instantiates a new client with the default client config.
     * Hub base url must be defined later.
     *
     * @see #setBaseURL(String)
     */
    @Deprecated
    public AccountsClient() {
        this(new DefaultClientConfig());
    }

    /**
     * When using this constructor, hub base url must be defined later
     *
     * @param config the client config
     * @see #setBaseURL(String)
     */
    @Deprecated
    protected AccountsClient(@NotNull ClientConfig config) {
        // The root resource and validator stay null until setBaseURL is called; until then their
        // getters throw IllegalStateException.
        hubClientBuilder = HubClient.builder(config);
    }

    /**
     * Instantiates a new AccountsClient instance
     *
     * @param baseUrl base address of the Accounts
     * @param config the clientConfig
     */
    @Deprecated
    public AccountsClient(@NotNull String baseUrl, @NotNull ClientConfig config) {
        this(config);

        setBaseURL(baseUrl);
    }

    /**
     * Instantiates a new AccountsClient instance
     *
     * @param baseUrl base address of the Accounts
     * @param config the client config
     */
    @Deprecated
    public AccountsClient(@NotNull URL baseUrl, @NotNull ClientConfig config) {
        this(baseUrl.toString(), config);
    }

    /**
     * Instantiates a new AccountsClient with timeouts
     * @param baseURL base address of the Accounts
     * @param connectTimeout connect timeout
     * @param readTimeout read timeout
     */
    @Deprecated
    public AccountsClient(@NotNull String baseURL, @NotNull Integer connectTimeout, @NotNull Integer readTimeout) {
        this();

        setBaseURL(baseURL);
        setConnectTimeout(connectTimeout);
        setReadTimeout(readTimeout);
    }

    /**
     * Instantiates a new AccountsClient with timeouts
     * @param baseURL base address of the Accounts
     * @param connectTimeout connect timeout
     * @param readTimeout read timeout
     */
    @Deprecated
    public AccountsClient(@NotNull URL baseURL, @NotNull Integer connectTimeout, @NotNull Integer readTimeout) {
        this(baseURL.toString(), connectTimeout, readTimeout);
    }

    /**
     * Sets the credentials of the service this client acts as,
     * using the OAuth2 client credentials flow.
     *
     * @param serviceId ID of the service
     * @param serviceSecret secret of the service
     * @param scope the scopes to request when logging in (NOTE: the given scopes are merged with the
     *              {@link jetbrains.jetpass.client.oauth2.OAuth2Client#getHubScope() hub scope}.)
     */
    public void setServiceCredentials(@NotNull String serviceId,
                                      @NotNull String serviceSecret,
                                      String... scope) {
        // This builds a fresh HubClient from the current base URL, so set the base URL before the
        // credentials.
        final OAuth2Client oAuthClient = getOAuthClient();
        this.holder = oAuthClient.clientFlow()
                .clientId(serviceId)
                .clientSecret(serviceSecret)
                .scope(scope)
                .addScope(oAuthClient.getHubScope())
                .build();
        this.clientServiceId = serviceId;
    }

    /**
     * Removes service credentials and switches to anonymous requests
     */
    public void clearServiceCredentials() {
        holder = null;
        clientServiceId = null;
    }

    public OAuth2Client getOAuthClient() {
        return getHubClient().getOAuthClient();
    }

    @Override
    @Nullable
    public String getClientServiceId() {
        return this.clientServiceId;
    }

    @Override
    @Nullable
    public String getBaseURL() {
        return this.baseURL;
    }

    /**
     * Sets base URL of the Accounts. A trailing slash is appended if missing.
     * Resets service credentials.
     *
     * @param baseURL url or null to reset base URL to undefined state (client will be inoperable)
     */
    public void setBaseURL(@Nullable String baseURL) {
        if (baseURL == null) {
            this.rootResource = null;
        } else {
            if (!baseURL.endsWith("/")) {
                baseURL = baseURL + "/";
            }
            // The REST root is the "rest" path under the base URL.
            this.rootResource = hubClientBuilder
                    .baseUrl(baseURL)
                    .build()
                    .getRootResource()
                    .path("rest");
        }

        this.baseURL = baseURL;
        // Credentials are dropped on every call, even for the same URL, so call
        // setServiceCredentials again afterwards.
        this.holder = null;
        this.clientServiceId = null;
        if (baseURL == null) {
            this.validator = null;
        } else {
            // A new validator is made for each non-null URL; a null URL leaves none, and
            // getOAuthRequestValidator then throws.
            this.validator = new RequestValidator(this);
        }
    }

    @Override
    @NotNull
    public WebResource getRootResource() {
        if (this.rootResource == null)
            throw new IllegalStateException("HUB base URL is not defined");

        return this.rootResource;
    }

    /**
     * Sets HTTP request connection timeout.
     * @param connectTimeout timeout value
     */
    public void setConnectTimeout(@Nullable Integer connectTimeout) {
        // Stored on the builder, so it applies to hub clients built after this call, such as by
        // getHubClient or a later setBaseURL.
        hubClientBuilder.connectTimeout(connectTimeout);
    }

    /**
     * Sets HTTP request read timeout.
     * @param readTimeout timeout value
     */
    public void setReadTimeout(@Nullable Integer readTimeout) {
        hubClientBuilder.readTimeout(readTimeout);
    }

    @Override
    @NotNull
    public RequestValidator getOAuthRequestValidator() {
        if (this.validator == null)
            throw new IllegalStateException("HUB base URL is not defined");

        return this.validator;
    }

    @Override
    @Nullable
    public OAuth2TokenFlow getTokenHolder() {
        return this.holder;
    }

    /**
     * Builds a Hub client for the current base URL of this AccountsClient.
     *
     * @return a client which can access Hub services
     */
    @Override
    @NotNull
    public HubClient getHubClient() {
        // A new HubClient is built on each call, using the current base URL and timeouts.
        return hubClientBuilder
                .baseUrl(baseURL)
                .build();
    }
}
