package jetbrains.jetpass.client;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder;

import org.jetbrains.annotations.NotNull;

/**
 * Holder for HTTP GET parameters for filtering server replies.
 */
public abstract class BaseFilter<T extends BaseFilter> {
    private static final String SKIP_KEYWORD = "$skip";
    private static final String TOP_KEYWORD = "$top";
    private static final String QUERY_KEYWORD = "query";
    private static final String ORDER_BY_KEYWORD = "orderBy";

    /**
     * Boxed so null means unset and the parameter is left out; skip(0) still sends $skip=0.
     */
    private Integer skip;
    private Integer top;
    private String query;
    /**
     * Entries accumulate in call order and are sent as one comma-joined value, e.g.
     * orderBy("a").orderBy("b") sends both, "a" first.
     */
    private List<OrderBy> orderBy = new ArrayList<>(3);
    /**
     * Keys are case-insensitive, so names differing only by case share one entry and each value is
     * sent.
     */
    private MultivaluedMap<String, String> queryParameters = new StringKeyIgnoreCaseMultivaluedMap();

    /**
     * Skips entities.
     * Indicates how many entities to skip when entities are returned from the server.
     *
     * @param amount amount of entities to skip
     * @return this filter
     */
    public T skip(int amount) {
        this.skip = amount;
        // This cast holds only when a subclass binds T to its own type.
        return (T) this;
    }

    /**
     * Tops entities.
     * Indicates how many entities to return when returning a list of entities from the server.
     *
     * @return this filter
     */
    public T top(int amount) {
        this.top = amount;
        return (T) this;
    }

    /**
     * Tops all entities.
     * Requests as many entities as possible (sends a top of -1).
     *
     * @return this filter
     */
    public T topAll() {
        // Sent literally as $top=-1.
        this.top = -1;
        return (T) this;
    }

    /**
     * Searches by query string.
     *
     * @param value query string
     * @return this filter
     */
    public T query(String value) {
        this.query = value;
        return (T) this;
    }

    /**
     * Orders entities by the given property with the default sort order.
     *
     * @param value the name of property to order by
     * @return this filter
     * @see #orderBy(jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy)
     * @see jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy
     */
    public T orderBy(@NotNull String value) {
        return orderBy(new OrderBy(value, SortOrder.DEFAULT));
    }

    /**
     * Orders entities.
     *
     * @param order ordering settings: name and sort order
     * @return this filter
     * @see #orderBy(String)
     */
    public T orderBy(@NotNull OrderBy order) {
        this.orderBy.add(order);
        return (T) this;
    }

    /**
     * Allows to add custom HTTP GET params for the HUB.
     *
     * @param paramName parameter name
     * @param values parameter values
     */
    protected void add(String paramName, Iterable<Object> values) {
        if (values != null) {
            for (Object v : values) {
                // Each value becomes a separate repeat of the same parameter; a null list adds
                // nothing.
                this.queryParameters.add(paramName, v.toString());
            }
        }
    }

    /**
     * Allows to add custom HTTP GET params for the HUB.
     *
     * @param paramName parameter name
     * @param value parameter value
     */
    protected void add(String paramName, Object value) {
        // A null name is ignored; the value's toString() is what gets sent.
        if (paramName != null) {
                this.queryParameters.add(paramName, value.toString());
        }
    }


    /**
     * Injects the HTTP GET parameters of this filter into the resource.
     *
     * @param r resource to inject GET parameters
     * @return modified resource
     */
    public WebResource apply(WebResource r) {
        r = queryParam(r, SKIP_KEYWORD, skip);
        r = queryParam(r, TOP_KEYWORD, top);

        // An empty query string sends no query parameter at all.
        if (query != null && query.length() > 0) {
            r = r.queryParam(QUERY_KEYWORD, query);
        }

        if (!orderBy.isEmpty()) {
            StringBuilder o = new StringBuilder();
            for (OrderBy order: orderBy) {
                // The comma goes before every entry except the first.
                if (o.length() > 0) o.append(",");
                o.append(order);
            }
            r = r.queryParam(ORDER_BY_KEYWORD, o.toString());
        }

        // Custom parameters are added after the built-in ones.
        r = r.queryParams(queryParameters);

        return r;
    }

    /**
     * Is a shortcut method, adds GET parameter to resource object
     * if corresponding argument is not <code>null</code>
     */
    private WebResource queryParam(WebResource r, String k, Integer v) {
        if (v != null) {
            r = r.queryParam(k, String.valueOf(v));
        }
        return r;
    }
}
