package jetbrains.jetpass.client;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.intellij.hub.auth.request.Header;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base infrastructure client. Contains basic infrastructure methods.
 */
public abstract class BaseClient {
    /**
     * The main resource to work with.
     */
    protected final WebResource resource;
    /**
     * When null, prepare adds no Authorization header and requests go out anonymously.
     */
    @Nullable
    protected final TokenHolder container;

    /**
     * Instantiates a new BaseClient object.
     *
     * @param resource the root resource
     */
    protected BaseClient(@NotNull final WebResource resource) {
        this(resource, null);
    }

    /**
     * Instantiates a new BaseClient object.
     *
     * @param resource  resource to work with
     * @param container environment to get target resource auth header for
     */
    protected BaseClient(@NotNull final WebResource resource, @Nullable final TokenHolder container) {
        this.resource = resource;
        this.container = container;
    }

    /**
     * Creates resource adding entity id to path parameters.
     *
     * @param id entity id
     * @return created resource
     */
    protected WebResource path(@NotNull final String id) {
        // The id becomes a path segment under the root resource, not a query parameter.
        return resource.path(id);
    }

    /**
     * Does several operations with resource:
     * <ul>
     *     <li>applies filter (doesn't apply if filter is null)</li>
     *     <li>selects fields the entity should contain (doesn't filter anything if partial is null)</li>
     * </ul>
     *
     * @param partial partial to select entity fields
     * @param filter filter to limit server output
     * @return modified resource
     */
    protected WebResource apply(@Nullable final FieldPartial partial, @Nullable final BaseFilter filter) {
        // Each call starts again from the root resource, so query parameters never carry over
        // between calls.
        WebResource res = this.resource;
        if (filter != null) res = filter.apply(res);
        // Filter parameters are added first and the fields parameter after them.
        if (partial != null) res = FieldPartial.apply(res, partial);
        return res;
    }

    /**
     * Does several operations with resource:
     * <ul>
     *     <li>selects fields the entity should contain (doesn't filter anything if partial is null)</li>
     * </ul>
     * @param partial partial to select entity fields
     * @return modified resource
     */
    protected WebResource apply(@Nullable final FieldPartial partial) {
        return apply(partial, null);
    }


    /**
     * Prepares a JSON request for the target resource.
     *
     * Sets Authorization header if service credentials are present.
     *
     * @param resource target resource to prepare
     * @return prepare request for target resource
     */
    protected WebResource.Builder prepare(@NotNull WebResource resource)  {
        // Every request both sends and accepts JSON, even bodiless ones like GET.
        WebResource.Builder res = resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE);
        if (container != null) {
            // The header is read from the holder on each call rather than kept from construction.
            Header auth = container.getHeader();
            res = res.header(auth.getName(), auth.getValue());
        }
        return res;
    }
}
