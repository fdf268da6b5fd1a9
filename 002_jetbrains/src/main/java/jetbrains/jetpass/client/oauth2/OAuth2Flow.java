/*
 * Shared base for OAuth2 flows. The self-typed Builder collects the client, the server URI, the
 * client ID and two scope sets, and the constructor copies them into final fields and arrays. The
 * static helpers build request parameters: param and scope fill a MultivaluedMap and skip absent
 * values. queryParams turns the map into a URI through numbered templates, and logRequest prints
 * the request at debug level with password and client_secret masked.
 */
package jetbrains.jetpass.client.oauth2;

import com.intellij.hub.auth.oauth2.token.ScopeUtil;
import com.sun.jersey.api.client.Client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import jetbrains.jetpass.client.oauth2.auth.OAuth2AuthFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OAuth2Flow {

    private static final Logger log = LoggerFactory.getLogger(OAuth2AuthFlow.class);

    protected final Client client;
    protected final URI authServerURI;
    protected final String clientId;
    protected final String[] scope;
    /**
     * Scope tokens here are sent exactly as given, unlike scope, whose entries go through
     * ScopeUtil.encode.
     */
    protected final String[] encodedScope;

    protected OAuth2Flow(Builder<? extends Builder, ? extends OAuth2Flow> builder) {
        client = builder.client;
        clientId = builder.clientId;
        // The arrays take HashSet iteration order, so the scope order in requests need not match
        // the order the caller added them.
        scope = builder.scope.toArray(new String[builder.scope.size()]);
        encodedScope = builder.encodedScope.toArray(new String[builder.encodedScope.size()]);
        authServerURI = builder.authServerURI;
    }

    /**
     * A null value leaves the key absent; putSingle replaces any earlier values under the key.
     */
    protected static void param(MultivaluedMap<String, String> params, String key, String value) {
        if (value != null) {
            params.putSingle(key, value);
        }
    }

    /**
     * Joins both arrays into one space-separated value, plain scopes (encoded here) first, then
     * pre-encoded ones. The shared first flag keeps a leading space out. For example, scope {"a"}
     * with encodedScopes {"x"} gives encode("a") + " x". If both arrays are null or empty, the key
     * is not set.
     */
    protected static void scope(MultivaluedMap<String, String> params, String key, String[] scope, String[] encodedScopes) {
        StringBuilder resultScopes = new StringBuilder();
        boolean first = true;
        if (scope != null && scope.length > 0) {
            for (String s : scope) {
                if (first) {
                    first = false;
                } else {
                    resultScopes.append(" ");
                }
                resultScopes.append(ScopeUtil.encode(s));
            }
        }
        if (encodedScopes != null && encodedScopes.length > 0) {
            for (String s : encodedScopes) {
                if (first) {
                    first = false;
                } else {
                    resultScopes.append(" ");
                }
                resultScopes.append(s);
            }
        }
        if (resultScopes.length() > 0) {
            params.putSingle(key, resultScopes.toString());
        }
    }

    /**
     * Every value gets its own placeholder, numbered across all keys, and is collected in the same
     * order for build() to substitute and encode, so braces inside values are not read as
     * templates. For example, {a:[1], b:[2,3]} becomes a={p0}&b={p1}&b={p2} with the values
     * [1,2,3].
     */
    protected static URI queryParams(UriBuilder uriBuilder, MultivaluedMap<String, String> params) {
        // Logs before the query parameters are attached, so the logged URL shows only the
        // builder's existing parts.
        logRequest(uriBuilder, params);
        List<String> values = new ArrayList<String>(params.size());
        for (String paramName : params.keySet()) {
            List<String> paramValues = params.get(paramName);
            // Keys whose value list is null or empty add nothing to the query.
            if (paramValues != null && !paramValues.isEmpty()) {
                String[] placeholderArray = new String[paramValues.size()];
                for (int i = 0; i < paramValues.size(); i++) {
                    String placeholder = "{p" + values.size() + "}";
                    placeholderArray[i] = placeholder;
                    values.add(paramValues.get(i));
                }
                uriBuilder.queryParam(paramName, placeholderArray);
            }
        }
        return uriBuilder.build(values.toArray());
    }

    public static void logRequest(UriBuilder resource, Map<String, List<String>> params) {
        // The guard skips building the URL and strings when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Request to: " + resource.build());
            StringBuilder out = new StringBuilder("Params: {\n");
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) out.append("\n");
                first = false;
                StringBuilder value = out.append("\t").append(key).append(": ");
                // Only these exact keys are masked; other values print through List.toString, for
                // example "[abc]".
                if (key.equals("password") || key.equals("client_secret")) {
                    value.append("********");
                } else {
                    value.append(params.get(key));
                }
            }
            log.debug(out.toString());
        }
    }

    /**
     * T is the concrete builder type, so the shared setters return it and calls chain. F is the
     * flow type the builder produces.
     */
    public static abstract class Builder<T extends Builder<T, F>, F extends OAuth2Flow> {
        private final Client client;
        private URI authServerURI;
        private Set<String> scope;
        private Set<String> encodedScope;
        private String clientId;

        protected Builder(@NotNull Client client, @NotNull URI authServerURI) {
            // Starting with empty sets lets the flow constructor convert them to arrays even when
            // no scope was set.
            scope = new HashSet<String>(1);
            encodedScope = new HashSet<String>(1);
            this.client = client;
            this.authServerURI = authServerURI;
        }

        // Self-typed cast so subclass builders can chain calls
        @SuppressWarnings("unchecked")
        private T _this() {
            return (T) this;
        }

        /**
         * Replaces the whole set and collapses duplicates. A null array keeps the current set,
         * while calling with no arguments empties it.
         */
        public T scope(@Nullable String... scope) {
            if (scope != null)
                this.scope = new HashSet<String>(Arrays.asList(scope));
            return _this();
        }

        /**
         * Adds to the current set; a duplicate or null is ignored.
         */
        public T addScope(@Nullable String scope) {
            if (scope != null)
                this.scope.add(scope);
            return _this();
        }

        /**
         * Kept apart from scope so the value skips ScopeUtil.encode when the request is built.
         */
        public T addEncodedScope(@Nullable String scope) {
            if (scope != null)
                this.encodedScope.add(scope);
            return _this();
        }

        /**
         * Not checked, so a null client ID is carried into the flow.
         */
        public T clientId(@NotNull String clientId) {
            this.clientId = clientId;
            return _this();
        }

        public abstract F build();

    }

}
