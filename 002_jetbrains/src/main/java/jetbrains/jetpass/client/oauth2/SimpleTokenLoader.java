/*
 * Fetches an access token by POSTing form parameters to a token endpoint, then turns the JSON
 * reply into TokenData with an absolute expiry time. The clientAuth value decides where the client
 * credentials go: a Basic Authorization header, or client_id and client_secret form fields. Any
 * reply other than 200 is read as ErrorJSON and rethrown as OAuth2TokenLoadException.
 */
package jetbrains.jetpass.client.oauth2;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.intellij.hub.auth.oauth2.consumer.TokenLoader;
import com.intellij.hub.auth.request.Header;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow;
import jetbrains.jetpass.oauth2.rest.dto.AccessTokenJSON;
import jetbrains.jetpass.rest.dto.ErrorJSON;

import org.jetbrains.annotations.NotNull;

public class SimpleTokenLoader implements TokenLoader {
    private final WebResource tokenResource;
    private final MultivaluedMap<String, String> params;
    private final BasicAuthToken basicAuthToken;
    private final OAuth2TokenFlow.ClientAuth clientAuth;

    public SimpleTokenLoader(WebResource tokenResouce, MultivaluedMap<String, String> params, BasicAuthToken authToken, OAuth2TokenFlow.ClientAuth clientAuth) {
        this.tokenResource = tokenResouce;
        this.params = params;
        this.basicAuthToken = authToken;
        this.clientAuth = clientAuth;
    }

    @NotNull
    @Override
    public TokenLoader.TokenData loadAccessToken() throws OAuth2TokenLoadException {
        WebResource.Builder request = tokenResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .type(MediaType.APPLICATION_FORM_URLENCODED_TYPE);
        // A null clientAuth throws NullPointerException here; any value other than HEADER or FORM
        // adds no credentials.
        switch (clientAuth) {
            case HEADER:
                Header basicAuthHeader = Header.authorization(basicAuthToken);
                request.header(basicAuthHeader.getName(), basicAuthHeader.getValue());
                break;
            case FORM:
                // Writes into the params map held by this loader, so the fields remain in it after
                // the call and are overwritten by putSingle on the next call.
                params.putSingle("client_id", basicAuthToken.getUsername());
                params.putSingle("client_secret", basicAuthToken.getPassword());
        }

        // Logged after the credentials are added; logRequest masks client_secret.
        OAuth2Flow.logRequest(tokenResource.getUriBuilder(), params);
        // The time is taken before sending, so the expiry counts from the start of the request and
        // errs early by the round-trip time.
        long now = System.currentTimeMillis();
        ClientResponse response = request.post(ClientResponse.class, params);

        // Only exactly 200 counts as success; any other status, such as 201, takes the error path.
        if (!ClientResponse.Status.OK.equals(response.getClientResponseStatus())) {
            ErrorJSON error = response.getEntity(ErrorJSON.class);
            throw new OAuth2TokenLoadException(error.getError(), error.getError_code(), error.getError_description(), error.getError_uri());
        }
        AccessTokenJSON token = response.getEntity(AccessTokenJSON.class);
        // The long cast avoids int overflow for lifetimes above 2,147,483 seconds. expires_in 3600
        // gives now + 3,600,000 ms.
        //noinspection ConstantConditions
        return new TokenData(token.getAccess_token(), token.getRefresh_token(), (long) token.getExpires_in() * 1000 + now);
    }
}
