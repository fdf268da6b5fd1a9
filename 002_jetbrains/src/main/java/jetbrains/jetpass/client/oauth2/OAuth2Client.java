/*
 * Holds a Jersey Client and the OAuth2 endpoint root URI, and hands both to a new builder for each
 * grant flow. It also offers two direct GETs, one for the Hub scope text and one for the public
 * key. Instances come only from the nested builder: call builder(), set the root with baseUrl or
 * authServerURI, then call build(). baseUrl appends "rest/oauth2" to a Hub root, while
 * authServerURI takes the endpoint root as given. Both fields are final, and each flow method
 * returns a new builder sharing the same client and URI.
 */
package jetbrains.jetpass.client.oauth2;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow;
import jetbrains.jetpass.client.oauth2.auth.OAuth2ImplicitFlow;
import jetbrains.jetpass.client.oauth2.token.OAuth2ClientFlow;
import jetbrains.jetpass.client.oauth2.token.OAuth2RefreshTokenFlow;
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow;

import org.jetbrains.annotations.NotNull;

public class OAuth2Client {

    private final URI authServerURI;
    private final Client client;

    /**
     * Private, so OAuth2ClientBuilder.build() is the only way to create an instance.
     */
    private OAuth2Client(@NotNull Client client, @NotNull URI authServerURI) {
        this.client = client;
        this.authServerURI = authServerURI;
    }

    @NotNull
    public OAuth2ClientFlow.Builder clientFlow() {
        //noinspection ConstantConditions
        return new OAuth2ClientFlow.Builder(client, authServerURI);
    }

    @NotNull
    public OAuth2CodeFlow.Builder codeFlow() {
        //noinspection ConstantConditions
        return new OAuth2CodeFlow.Builder(client, authServerURI);
    }

    @NotNull
    public OAuth2ImplicitFlow.Builder implicitFlow() {
        //noinspection ConstantConditions
        return new OAuth2ImplicitFlow.Builder(client, authServerURI);
    }

    @NotNull
    public OAuth2ResourceOwnerFlow.Builder resourceOwnerFlow() {
        //noinspection ConstantConditions
        return new OAuth2ResourceOwnerFlow.Builder(client, authServerURI);
    }

    @NotNull
    public OAuth2RefreshTokenFlow.Builder refreshTokenFlow() {
        //noinspection ConstantConditions
        return new OAuth2RefreshTokenFlow.Builder(client, authServerURI);
    }

    /**
     * Sends a GET to the auth server URI plus "target" and returns the response body as text.
     * Jersey raises UniformInterfaceException when the status is 300 or higher.
     */
    @NotNull
    public String getHubScope() throws UniformInterfaceException {
        //noinspection ConstantConditions
        return client.resource(authServerURI)
                .path(OAuth2Path.HUB_SCOPE.getPath())
                .get(String.class);
    }

    @NotNull
    public String getPublicKey() throws UniformInterfaceException {
        //noinspection ConstantConditions
        return client.resource(authServerURI)
                .path(OAuth2Path.PUBLIC_KEY.getPath())
                .get(String.class);
    }

    @NotNull
    public static OAuth2ClientBuilder builder(@NotNull Client client) {
        return new OAuth2ClientBuilder(client);
    }

    @NotNull
    public static OAuth2ClientBuilder builder() {
        // Creates a new default Jersey Client on every call; pass your own to share one.
        return builder(Client.create());
    }

    public static class OAuth2ClientBuilder {
        private final Client client;
        /**
         * Stays null until baseUrl or authServerURI is called. build() does not check it, so a
         * null URI can reach the client.
         */
        private URI authServerURI;

        private OAuth2ClientBuilder(@NotNull Client client) {
            this.client = client;
        }

        public OAuth2ClientBuilder baseUrl(@NotNull String baseUri) {
            return baseUrl(URI.create(baseUri));
        }

        /**
         * Appends two segments, so a base of "/hub" becomes "/hub/rest/oauth2".
         */
        public OAuth2ClientBuilder baseUrl(@NotNull URI baseUri) {
            //noinspection ConstantConditions
            return authServerURI(UriBuilder.fromUri(baseUri)
                    .path("rest")
                    .path("oauth2")
                    .build());
        }

        /**
         * URI.create throws IllegalArgumentException for a malformed string.
         */
        public OAuth2ClientBuilder authServerURI(@NotNull String authServerURI) {
            return authServerURI(URI.create(authServerURI));
        }

        public OAuth2ClientBuilder authServerURI(@NotNull URI authServerURI) {
            this.authServerURI = authServerURI;
            return this;
        }

        /**
         * Returns the same client instance that build() passes to OAuth2Client and on to every
         * flow builder.
         */
        @NotNull
        public Client getClient() {
            //noinspection ConstantConditions
            return client;
        }

        @NotNull
        public OAuth2Client build() {
            //noinspection ConstantConditions
            return new OAuth2Client(client, authServerURI);
        }

    }

}
