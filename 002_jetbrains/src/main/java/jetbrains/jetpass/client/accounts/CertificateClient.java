/*
 * Wraps the REST certificates collection for a Jersey client. Every request starts from the root
 * resource extended with the certificates segment, is shaped by the inherited apply or path
 * helpers, then goes through prepare before the HTTP call. Listing returns a Page whose item list
 * is never null, single lookup turns a 404 into null, and creation, update and deletion send the
 * entity or id directly. Filters can only be obtained through the static filter factory.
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
import jetbrains.jetpass.rest.dto.CertificateJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CertificateClient extends BaseClient {

    public CertificateClient(@NotNull WebResource rootResource) {
        this(rootResource, null);
    }

    /**
     * The certificates segment is appended once here, so every later segment such as an id or
     * queryAssist is relative to it; the token holder may be null, which is what the one-argument
     * constructor passes.
     */
    public CertificateClient(@NotNull WebResource rootResource, @Nullable TokenHolder container) {
        super(rootResource.path("certificates"), container);
    }

    @NotNull
    public Page getCertificatePage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Certificate> partial) {
        // Jersey's get with an entity class throws UniformInterfaceException on an error status,
        // so a missing resource is not turned into null here as it is in getCertificate.
        return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public CertificateJSON createCertificate(@NotNull CertificateJSON entity, @Nullable FieldPartial<Partial.Certificate> partial) {
        return prepare(apply(partial)).post(CertificateJSON.class, entity);
    }

    @Nullable
    public CertificateJSON getCertificate(@NotNull String certificateId, @Nullable FieldPartial<Partial.Certificate> partial) {
        return get(null, certificateId, partial);
    }

    /**
     * Appends the optional property segment, then the key, to the partial-shaped resource; for
     * example, with byproperty null and key abc only the segment abc is added. Only a 404 yields
     * null; any other error status is rethrown to the caller.
     */
    private CertificateJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Certificate> partial) {
        WebResource res = apply(partial);
        if (byproperty != null) res = res.path(byproperty);
        res = res.path(key);
        try {
            return prepare(res).get(CertificateJSON.class);
        }
        catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
                return null;
            }
            throw e;
        }
    }

    public void deleteCertificate(@NotNull String certificateId) {
        prepare(path(certificateId)).delete();
    }

    public void updateCertificate(@NotNull String certificateId, @NotNull CertificateJSON entity) {
        // Sends the changed entity to the id's resource with POST, not PUT; Jersey's void post
        // throws on an error status.
        prepare(path(certificateId)).post(entity);
    }

    @NotNull
    public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> partial) {
        WebResource res = apply(partial);
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        // Each parameter is added only when non-null, so a null caret is left out rather than sent
        // as the text null.
        if (query != null) params.add("query", String.valueOf(query));
        if (caret != null) params.add("caret", String.valueOf(caret));
        return prepare(res.path("queryAssist").queryParams(params)).method("GET", new GenericType<QueryAssistJSON>() {});
    }

    @NotNull
    public static Filter filter() {
        return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
        private Filter() {
            // Use CertificateClient.filter() instead
        }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<CertificateJSON> {
        @XmlElement(name = "certificates")
        private List<CertificateJSON> certificates;

        @NotNull
        public List<CertificateJSON> getCertificates() {
            return getItems();
        }

        @NotNull
        @Override
        public List<CertificateJSON> getItems() {
            // A response without a certificates element leaves the field null, so a new empty list
            // is returned instead; anything added to that list is not kept in the page.
            return (certificates != null ? certificates : new ArrayList<CertificateJSON>(0));
        }
    }
}
