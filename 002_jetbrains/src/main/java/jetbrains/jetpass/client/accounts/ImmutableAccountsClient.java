/*
 * Holds a fixed set of accounts-client settings built around a hub client. The base URL, and a
 * root resource with the rest segment added, come from the hub client. The service id and token
 * flow are stored as given and may be null.
 */
package jetbrains.jetpass.client.accounts;

import com.sun.jersey.api.client.WebResource;

import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow;
import jetbrains.jetpass.client.resource.RequestValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImmutableAccountsClient extends BaseAccountsClient {

    private final HubClient client;
    private final OAuth2TokenFlow authTokenFlow;
    private final String serviceId;
    private final WebResource root;
    private final RequestValidator validator;

    public ImmutableAccountsClient(@NotNull HubClient client,
                                   @Nullable String serviceId,
                                   @Nullable OAuth2TokenFlow authTokenFlow) {
        this.client = client;
        this.authTokenFlow = authTokenFlow;
        this.serviceId = serviceId;
        this.root = client.getRootResource().path("rest");
        // The validator receives this, so it is created last, after every field it could read has
        // been assigned.
        this.validator = new RequestValidator(this);
    }

    public ImmutableAccountsClient(@NotNull String baseUrl) {
        // Builds a hub client from the URL alone and leaves the service id and token flow null, so
        // their getters return null.
        this(HubClient.builder().baseUrl(baseUrl).build(), null, null);
    }

    @NotNull
    @Override
    public String getBaseURL() {
        return client.getBaseUrl();
    }

    @Nullable
    @Override
    public String getClientServiceId() {
        return serviceId;
    }

    @Nullable
    @Override
    public OAuth2TokenFlow getTokenHolder() {
        return authTokenFlow;
    }

    @NotNull
    @Override
    public WebResource getRootResource() {
        return root;
    }

    @NotNull
    @Override
    public RequestValidator getOAuthRequestValidator() {
        return validator;
    }

    @NotNull
    @Override
    public HubClient getHubClient() {
        return client;
    }
}
