/*
 * Jersey response filter that makes every non-null response uncacheable by setting Cache-Control
 * to no-cache, no-store and must-revalidate.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.CacheControl;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class CacheControlResponseFilter implements ContainerResponseFilter {
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    private static final List<Object> CACHE_CONTROL_VALUE;

    static {
        // The header value is built once at class load and shared, read-only, by all responses;
        // CacheControl.toString renders the three directives as one string.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        cacheControl.setMustRevalidate(true);
        CACHE_CONTROL_VALUE = Collections.unmodifiableList((List<Object>) ListSequence.fromListAndArray(new ArrayList<Object>(), cacheControl.toString()));
    }


    @Override
    public ContainerResponse filter(ContainerRequest containerRequest, ContainerResponse containerResponse) {
        if (containerResponse != null) {
            // put replaces any Cache-Control values a resource already set, so these directives
            // always win; a null response is passed through untouched.
            containerResponse.getHttpHeaders().put(CACHE_CONTROL_HEADER, CACHE_CONTROL_VALUE);
        }
        return containerResponse;
    }
}
