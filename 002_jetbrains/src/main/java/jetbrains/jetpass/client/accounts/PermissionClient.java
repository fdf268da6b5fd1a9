/*
 * Wraps the permission REST collection under the permissions path of the given root. It offers
 * paged listing, create, read by id or by name, update, delete, query assistance, and a cache
 * lookup that returns a plain list. Requests are built from the client's base resource with apply
 * or path, passed through prepare, and then sent with the HTTP verb. Both single reads share get,
 * which turns a not found status into null and rethrows every other UniformInterfaceException.
 * Paged results arrive as the nested Page type, which JAXB reads from the permissions element.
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
import jetbrains.jetpass.rest.dto.CachedPermissionJSON;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PermissionClient extends BaseClient {

    /**
     * No token holder is given here, so null reaches BaseClient through the second constructor.
     */
    public PermissionClient(@NotNull WebResource root) {
        this(root, null);
    }

    public PermissionClient(@NotNull WebResource root, TokenHolder tokenHolder) {
        super(root.path("permissions"), tokenHolder);
    }

    @NotNull
    public Page getPermissionPage(@Nullable final BaseFilter filter, @Nullable final FieldPartial<Partial.Permission> fields) {
        // An error status raises UniformInterfaceException from Jersey's typed get, and no status
        // becomes null here.
        return prepare(apply(fields, filter)).get(Page.class);
    }

    @NotNull
    public PermissionJSON createPermission(@NotNull final PermissionJSON entity, @Nullable final FieldPartial<Partial.Permission> fields) {
        return prepare(apply(fields)).post(PermissionJSON.class, entity);
    }

    @Nullable
    public PermissionJSON getPermission(@NotNull final String permissionId, @Nullable final FieldPartial<Partial.Permission> fields) {
        return get(null, permissionId, fields);
    }

    @Nullable
    public PermissionJSON getPermissionByName(@NotNull final String name, @Nullable final FieldPartial<Partial.Permission> fields) {
        // The name follows a byname segment, so a name of "admin" requests byname/admin under the
        // resource from apply, which keeps it apart from a plain id read.
        return get("byname", name, fields);
    }

    /**
     * Both lookups share this method; by picks the segment placed before the key and is null for
     * id reads. Each path call returns a new WebResource, which is why builder is reassigned.
     */
    private PermissionJSON get(@Nullable final String by, final String key, @Nullable final FieldPartial<Partial.Permission> fields) {
        WebResource builder = apply(fields);
        if (by != null) {
            builder = builder.path(by);
        }
        builder = builder.path(key);

        try {
            return prepare(builder).get(PermissionJSON.class);
        } catch (UniformInterfaceException ex) {
            // a missing permission yields null instead of an error
            if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
                return null;
            }
            throw ex;
        }
    }

    public void deletePermission(@NotNull final String permissionId) {
        // The response body is not read, and a failing status comes back as a Jersey exception.
        prepare(path(permissionId)).delete();
    }

    public void updatePermission(@NotNull final String permissionId, @NotNull final PermissionJSON entity) {
        // The update is sent as a POST of the entity to the permission's own path, and no result
        // is returned.
        prepare(path(permissionId)).post(entity);
    }

    @NotNull
    public QueryAssistJSON queryAssist(@Nullable final String query, @Nullable final Integer caret, @Nullable final FieldPartial<Partial.QueryAssist> fields) {
        WebResource builder = apply(fields);
        // Only non-null arguments become parameters, so a caret of 5 with no query sends just
        // caret=5.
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
    public List<CachedPermissionJSON> cache(@Nullable final String query, @Nullable final FieldPartial<Partial.CachedPermission> fields) {
        // Only query is sent, and only when it is non-null; the answer is a bare JSON list rather
        // than a Page.
        WebResource builder = apply(fields);
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        if (query != null) {
            queryParams.add("query", String.valueOf(query));
        }
        builder = builder.path("cache").queryParams(queryParams);
        // A GenericType subclass is used because List<CachedPermissionJSON> cannot be written as a
        // class literal, and without it Jersey would lose the element type.
        return prepare(builder).method("GET", new GenericType<List<CachedPermissionJSON>>() {
        });
    }

    @NotNull
    public static Filter filter() {
        return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {

        /**
         * The private constructor leaves filter() as the only way to get an instance.
         */
        private Filter() {
        }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<PermissionJSON> {

        @XmlElement(name = "permissions")
        private List<PermissionJSON> permissions;

        @NotNull
        public List<PermissionJSON> getPermissions() {
            // This delegates to getItems and so is never null.
            return this.getItems();
        }

        @Override
        @NotNull
        public List<PermissionJSON> getItems() {
            // A missing permissions element leaves the field null, and each call then returns a
            // new empty list whose changes do not reach the page.
            return permissions != null ? permissions : new ArrayList<PermissionJSON>(0);
        }
    }
}
