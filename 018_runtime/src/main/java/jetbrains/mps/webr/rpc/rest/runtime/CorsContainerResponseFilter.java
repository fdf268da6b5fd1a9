/*
 * Abstract Jersey response filter that adds CORS headers when the request's Origin passes
 * isAllowedOrigin. Subclasses supply the origin list through getAllowedOrigins, which is read on
 * each request; a null list opens every origin but withholds the credentials header. The allowed
 * origin is echoed back rather than sent as a wildcard, and any headers the browser named in
 * Access-Control-Request-Headers are echoed back as allowed.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.LinkedListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

/**
 * Filter for Cross-Origin Resource Sharing http headers.
 * Adds headers required for AJAX-requests for origins accepted by {@link #isAllowedOrigin(String)}.
 */
public abstract class CorsContainerResponseFilter implements ContainerResponseFilter {
    private static final String ACCESS_CONTROL_HEADER = "Access-Control-Allow-Origin";
    private static final String ORIGIN_HEADER_NAME = "Origin";
    private static final String ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER = "Access-Control-Allow-Credentials";
    private static String ACCESS_CONTROL_ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";
    private static String ACCESS_CONTROL_REQUEST_HEADERS_HEADER = "Access-Control-Request-Headers";

    @Override
    public ContainerResponse filter(ContainerRequest containerRequest, ContainerResponse containerResponse) {
        if (containerResponse != null) {
            // Requests without an Origin header yield null, which isAllowedOrigin rejects, so no
            // CORS headers are added for them.
            String requestOrigin = containerRequest.getHeaderValue(ORIGIN_HEADER_NAME);
            if (isAllowedOrigin(requestOrigin)) {
                // Each header value is a one-element read-only list; put replaces whatever the
                // resource set under the same name.
                containerResponse.getHttpHeaders().put(
                        ACCESS_CONTROL_HEADER,
                        Collections.unmodifiableList(LinkedListSequence.fromListAndArray(new LinkedList(), new Object[]{requestOrigin}))
                );
                // credentials are only shared with explicitly configured origins
                if (getAllowedOrigins() != null) {
                    containerResponse.getHttpHeaders().put(
                            ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER,
                            Collections.unmodifiableList(LinkedListSequence.fromListAndArray(new LinkedList(), new Object[]{true}))
                    );
                }
                String requestedHeadersToAllow = containerRequest.getHeaderValue(ACCESS_CONTROL_REQUEST_HEADERS_HEADER);
                // The requested header list is allowed verbatim; a missing or empty request header
                // adds nothing.
                if (requestedHeadersToAllow != null && requestedHeadersToAllow.length() > 0 ) {
                    containerResponse.getHttpHeaders().put(
                            ACCESS_CONTROL_ALLOW_HEADERS_HEADER,
                            Collections.unmodifiableList(LinkedListSequence.fromListAndArray(new LinkedList(), new Object[]{requestedHeadersToAllow}))
                    );
                }
            }
        }
        return containerResponse;
    }

    /**
     * Subclass hook; null means no restriction. It is invoked up to twice per filtered request,
     * once in isAllowedOrigin and once for the credentials check.
     */
    protected abstract Iterable<String> getAllowedOrigins();

    protected boolean isAllowedOrigin(final String requestOrigin) {
        if (requestOrigin == null) {
            return false;
        }
        Iterable<String> allowedOrigins = getAllowedOrigins();
        // no configured origins means every origin is allowed
        if (allowedOrigins == null) {
            return true;
        }
        // Membership test over the configured list; the origin string is compared whole, as sent,
        // including scheme and port.
        return Sequence.fromIterable(allowedOrigins).contains(requestOrigin);
    }
}
