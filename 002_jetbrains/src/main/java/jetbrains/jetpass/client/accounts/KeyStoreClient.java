/*
 * Wraps the key store REST collection under the keystores path of the given root, for listing,
 * creating, reading, updating and deleting key stores and for query assistance. Each call builds a
 * Jersey resource from the client's base, through apply when a field selection or filter is given
 * or through path when an id is. It then passes that resource through prepare before sending the
 * HTTP verb. Reading one key store turns a not found status into null, while other error statuses
 * propagate as UniformInterfaceException. Paged lists come back as the nested Page type, which
 * JAXB fills from the keystores element.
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
import jetbrains.jetpass.rest.dto.KeyStoreJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeyStoreClient extends BaseClient {

    /**
     * With no token holder, null is passed on to the second constructor and from there to
     * BaseClient.
     */
    public KeyStoreClient(@NotNull WebResource root) {
        this(root, null);
    }

    public KeyStoreClient(@NotNull WebResource root, TokenHolder tokenHolder) {
        super(root.path("keystores"), tokenHolder);
    }

    @NotNull
    public Page getKeyStorePage(@Nullable final BaseFilter filter, @Nullable final FieldPartial<Partial.KeyStore> fields) {
        // Jersey's typed get throws UniformInterfaceException on an error status, and unlike
        // getKeyStore no status is turned into null here.
        return prepare(apply(fields, filter)).get(Page.class);
    }

    @NotNull
    public KeyStoreJSON createKeyStore(@NotNull final KeyStoreJSON entity, @Nullable final FieldPartial<Partial.KeyStore> fields) {
        return prepare(apply(fields)).post(KeyStoreJSON.class, entity);
    }

    @Nullable
    public KeyStoreJSON getKeyStore(@NotNull final String keyStoreId, @Nullable final FieldPartial<Partial.KeyStore> fields) {
        return get(null, keyStoreId, fields);
    }

    /**
     * With by null the key alone is appended to the resource from apply; a non-null by goes before
     * it, so by "x" and key "42" add x/42. WebResource.path returns a new resource, hence each
     * step reassigns builder.
     */
    private KeyStoreJSON get(@Nullable final String by, final String key, @Nullable final FieldPartial<Partial.KeyStore> fields) {
        WebResource builder = apply(fields);
        if (by != null) {
            builder = builder.path(by);
        }
        builder = builder.path(key);

        try {
            return prepare(builder).get(KeyStoreJSON.class);
        } catch (UniformInterfaceException ex) {
            // a missing key store yields null instead of an error
            if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
                return null;
            }
            throw ex;
        }
    }

    public void deleteKeyStore(@NotNull final String keyStoreId) {
        // The response body is ignored, and a failing status surfaces as a Jersey exception.
        prepare(path(keyStoreId)).delete();
    }

    public void updateKeyStore(@NotNull final String keyStoreId, @NotNull final KeyStoreJSON entity) {
        // The update goes out as a POST of the entity to the key store's own path, and nothing is
        // returned.
        prepare(path(keyStoreId)).post(entity);
    }

    @NotNull
    public QueryAssistJSON queryAssist(@Nullable final String query, @Nullable final Integer caret, @Nullable final FieldPartial<Partial.QueryAssist> fields) {
        WebResource builder = apply(fields);
        // Each parameter is added only when its argument is non-null, so with both null the
        // request reaches queryAssist with no query string.
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        if (query != null) {
            queryParams.add("query", String.valueOf(query));
        }
        if (caret != null) {
            queryParams.add("caret", String.valueOf(caret));
        }
        builder = builder.path("queryAssist").queryParams(queryParams);
        return prepare(builder).method("GET", new GenericType<QueryAssistJSON>() {
        });
    }

    @NotNull
    public static Filter filter() {
        return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {

        /**
         * Being private, a Filter can only be obtained through filter().
         */
        private Filter() {
        }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<KeyStoreJSON> {

        @XmlElement(name = "keystores")
        private List<KeyStoreJSON> keystores;

        @NotNull
        public List<KeyStoreJSON> getKeystores() {
            // This delegates to getItems, so it never returns null.
            return this.getItems();
        }

        @Override
        @NotNull
        public List<KeyStoreJSON> getItems() {
            // When JAXB found no keystores element the field stays null, and a fresh empty list is
            // returned on each call, so adding to it does not change the page.
            return keystores != null ? keystores : new ArrayList<KeyStoreJSON>(0);
        }
    }
}
