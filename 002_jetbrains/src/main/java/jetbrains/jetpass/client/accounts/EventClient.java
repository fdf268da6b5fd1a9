/*
 * Wraps the REST events collection as a read-and-delete client that offers no create or update
 * calls. Requests are built from the root resource extended with events, shaped by the inherited
 * apply or path helpers, and sent after prepare. Listing returns a Page with a never-null item
 * list, single lookup turns a 404 into null, and query assist passes its optional query and caret
 * as URL parameters.
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import jetbrains.jetpass.client.BaseClient;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.EventJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventClient extends BaseClient {

    public EventClient(@NotNull WebResource rootResource) {
        this(rootResource, null);
    }

    public EventClient(@NotNull WebResource rootResource, @Nullable TokenHolder container) {
        super(rootResource.path("events"), container);
    }

    @NotNull
    public Page getEventPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Event> partial) {
        // An error status, including 404, surfaces here as UniformInterfaceException, unlike in
        // getEvent.
        return prepare(apply(partial, filter)).get(Page.class);
    }

    @Nullable
    public EventJSON getEvent(@NotNull String eventId, @Nullable FieldPartial<Partial.Event> partial) {
        return get(null, eventId, partial);
    }

    /**
     * Builds the resource as the partial-shaped base, then the optional property segment, then the
     * key; getEvent passes null, so only the event id is appended. A 404 becomes null and every
     * other error status is rethrown.
     */
    private EventJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Event> partial) {
        WebResource res = apply(partial);
        if (byproperty != null) res = res.path(byproperty);
        res = res.path(key);
        try {
            return prepare(res).get(EventJSON.class);
        }
        catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
                return null;
            }
            throw e;
        }
    }

    public void deleteEvent(@NotNull String eventId) {
        // Uses path with the raw id rather than apply, so no field partial is involved; Jersey's
        // delete throws on an error status.
        prepare(path(eventId)).delete();
    }

    @NotNull
    public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> partial) {
        WebResource res = apply(partial);
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        if (query != null) params.add("query", String.valueOf(query));
        if (caret != null) params.add("caret", String.valueOf(caret));
        // The anonymous GenericType subclass keeps the QueryAssistJSON type so Jersey can read the
        // response body into it.
        return prepare(res.path("queryAssist").queryParams(params)).method("GET", new GenericType<QueryAssistJSON>() {});
    }

    @NotNull
    public static Filter filter() {
        return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
        private Filter() {
            // Use EventClient.filter() instead
        }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<EventJSON> {
        @XmlElement(name = "events")
        private List<EventJSON> events;

        @NotNull
        public List<EventJSON> getEvents() {
            return getItems();
        }

        @NotNull
        @Override
        public List<EventJSON> getItems() {
            // When the response lacks an events element the field stays null and a fresh empty
            // list is returned, so callers never see null.
            return (events != null ? events : new ArrayList<EventJSON>(0));
        }
    }
}
