/*
 * Keeps a local cache of remote items in a RemoteDataStore and fills it in one of three ways: a
 * lookup on a cache miss, a full paged sync, or change events. get looks in the store first and
 * otherwise fetches the item with the default partial and stores it. sync pages through every item
 * into a new store and merges it in, and after the first sync succeeds getAllItems reads from the
 * cache. requestFieldValue loads one missing field into an item that is already cached. Jersey
 * client errors become DAO exceptions through wrapClientException. setRemoteAPI and itemAccessor
 * must be set before the methods that use them are called.
 */
package jetbrains.jetpass.dao.remote.api;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.client.BaseField;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.dao.api.DAO;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.DataWriteException;
import jetbrains.jetpass.dao.api.ItemNotFoundException;
import jetbrains.jetpass.dao.api.NotUniqueFieldException;
import jetbrains.jetpass.dao.api.SecurityViolationException;
import jetbrains.jetpass.rest.dto.ErrorJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.TransformFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteDAO<I extends IdItem, J extends I, F extends BaseField>
        implements RemoteItemStore<I, J>, DAO<I> {
    /**
     * The sentinel that lastSync holds until a sync has finished. isSynced compares against it.
     */
    private static final long NEVER_SYNCED = -1;
    protected static Log log = LogFactory.getLog(RemoteDAO.class);
    protected FieldPartial<F> minimalPartial;
    /**
     * The default field set for fetches. setDefaultPartial always keeps it a superset of
     * minimalPartial.
     */
    protected FieldPartial<F> _partial;
    protected final RemoteDataStore<I, J> store = new RemoteDataStore<I, J>();
    /**
     * The start time of the last finished sync. It also serves as the lock that serializes syncs.
     */
    private final AtomicLong lastSync = new AtomicLong(NEVER_SYNCED);

    protected RemoteItemAccessor<I, J> itemAccessor;
    private RemoteAPI myRemoteAPI;

    public RemoteDAO(FieldPartial<F> minimalPartial) {
        this.minimalPartial = minimalPartial;
        _partial = minimalPartial;
    }

    @Override
    @Nullable
    public I get(String guid) {
        // Null or empty ids return null here, before getData's non-empty check can reject them.
        if (guid == null || guid.length() == 0) {
            return null;
        }

        RemoteItemData<I, J> data = getData(guid);
        if (data == null) {
            // On a cache miss the item is fetched and stored. If the server returns nothing, put
            // stores nothing and get returns null.
            data = put(requestRemoteItem(guid, _partial));
        }
        return data == null ? null : data.getItem();
    }

    @Nullable
    protected RemoteItemData<I, J> put(@Nullable J item) {
        return putRemoteItem(store, item, _partial);
    }

    @Override
    @Nullable
    public RemoteItemData<I, J> getData(String guid) {
        ConstraintsUtil.checkNotEmptyId(guid);
        return store.getData(guid);
    }

    @NotNull
    public I getNotNull(String id) throws ItemNotFoundException {
        I item = get(id);
        if (item == null) {
            // The message names the accessor's item type, so itemAccessor must be set.
            throw new ItemNotFoundException(itemAccessor.getItemType().getSimpleName(), id);
        }
        return item;
    }

    public Sequence<I> getAllItems() {
        // Before the first sync the cache may be partial, so the items are streamed from the
        // server through RemoteSequence.
        if (isSynced()) {
            return store.getAllData().select(new TransformFunction<RemoteItemData<I, J>, I>() {
                @Override
                public I transform(RemoteItemData<I, J> data) {
                    return data.getItem();
                }
            });
        } else {
            return new RemoteSequence<I>(this);
        }
    }

    @Override
    public long getVersion() {
        return store.getVersion();
    }

    @Override
    public final void sync() {
        synchronized (lastSync) {
            if (log.isInfoEnabled()) {
                log.info(String.format("Start %s sync", getClass().getSimpleName()));
            }
            // The time is taken before fetching, so lastSync records when the sync started. If
            // doSync throws, lastSync keeps its old value.
            final long syncTime = System.currentTimeMillis();
            doSync(syncTime);
            lastSync.set(syncTime);
            if (log.isInfoEnabled()) {
                log.info(String.format("Finished %s sync", getClass().getSimpleName()));
            }
        }
    }

    protected void doSync(long syncStartTime) {
        RemoteDataStore<I, J> newStore = new RemoteDataStore<I, J>();

        // Reads the partial once, so a setDefaultPartial call made during the sync can't mix field
        // sets within one run.
        final FieldPartial<F> partial = _partial;
        // Fills a separate store and merges it at the end, so readers keep seeing the old data
        // until the merge.
        final Iterator<J> iter = createIterator(filter(), partial);
        while (iter.hasNext()) {
            J dto = iter.next();
            onNewItem(dto);
            putRemoteItem(newStore, dto, partial);
        }
        store.merge(newStore);
    }

    public final boolean isSynced() {
        return lastSync.get() > NEVER_SYNCED;
    }

    protected void onNewItem(J newItem) {
        // should be overridden by subclass, if needed
    }

    /**
     * Copies into a new item data only the fields named in the partial. The other fields stay
     * unloaded and can be fetched later through requestFieldValue.
     */
    protected RemoteItemData<I, J> initData(J dto, FieldPartial<F> partial) {
        RemoteItemAccessor<I, J> itemAccessor = getItemAccessor(dto);
        RemoteItemData<I, J> itemData = itemAccessor.newRemoteItemData();
        for (String fieldName : partial.getFieldNameSet()) {
            itemAccessor.setFieldValue(itemData, fieldName, dto);
        }
        return itemData;
    }

    @Override
    public void newEvent(Event event) {
        Event.Type eventType = Event.Type.fromString(event.getType());
        final String itemId = event.getTargetId();

        switch (eventType) {
            case CREATE:
            case UPDATE:
                // Create and update both refetch the whole item. If the fetch returns null, put
                // stores nothing and any existing entry stays.
                put(requestRemoteItem(itemId, _partial));
                break;

            case REMOVE:
                removeRemoteItem(store, itemId);
                break;

            default:
                throw new IllegalArgumentException("Unknown event type: " + eventType.getName());
        }
    }

    protected Iterator<J> createIterator(final BaseFilter filter, final FieldPartial<F> partial) {
        return new PageIterator<J>() {
            @Override
            protected Page<J> fetch(int skip, int top) {
                // Narrows the same filter to the page window on each call, for example skip 100
                // and top 100 for the second page.
                return fetchPage(filter.skip(skip).top(top), partial);
            }
        };
    }

    protected void removeRemoteItem(RemoteDataStore<I, J> store, String itemId) {
        store.removeData(itemId);
    }

    @Nullable
    protected RemoteItemData<I, J> putRemoteItem(RemoteDataStore<I, J> store, @Nullable J data, FieldPartial<F> partial) {
        RemoteItemData<I, J> itemData = null;
        if (data != null) {
            itemData = initData(data, partial);
            store.putData(data.getId(), itemData);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Tried to put empty data", new Throwable());
            }
        }
        return itemData;
    }

    /**
     * Builds the partial for one property. requestFieldValue uses it to fetch a single field.
     */
    protected abstract FieldPartial<F> createPartial(String propertyName);

    protected abstract Page<J> fetchPage(BaseFilter filter, FieldPartial<F> partial);

    protected abstract J fetchItem(String id, FieldPartial<F> partial);

    protected BaseFilter filter() {
        return new DefaultFilter();
    }

    @Override
    public void requestFieldValue(String id, String propertyName) {
        // The item must already be cached, because the fetched field is written into that existing
        // data object.
        RemoteItemData<I, J> data = store.getData(id);
        if (data == null) {
            throw new IllegalStateException("Can't ensure unknown item");
        }
        String fetchInfo = "Fetch item field \"" + propertyName + "\" of item [" + id + "]";
        if (log.isInfoEnabled()) {
            log.info(fetchInfo);
        }
        getRemoteAPI().fireFieldFetchRequested(this, id, propertyName);
        // Fetches only the requested property. A null reply means the item is gone on the server.
        J dto = requestRemoteItem(id, createPartial(propertyName));
        if (dto == null) {
            throw new IllegalStateException("Item was removed. Failed: " + fetchInfo);
        }
        RemoteItemAccessor<I, J> factory = getItemAccessor(dto);
        factory.setFieldValue(data, propertyName, dto);
    }

    @Nullable
    private J requestRemoteItem(String remoteId, FieldPartial<F> partial) {
        J dto = fetchItem(remoteId, partial);
        if (dto == null) {
            StringBuilder error = new StringBuilder("Failed to load fields [");
            error.append(partial.toString());
            error.append("] of item [")
                    .append(remoteId)
                    .append("]");
            if (log.isInfoEnabled()) {
                log.info(error.toString());
            }
        }
        return dto;
    }

    /**
     * Ignores the dto and returns the shared accessor. Subclasses may override this to choose an
     * accessor for each item.
     */
    public RemoteItemAccessor<I, J> getItemAccessor(J dto) {
        return itemAccessor;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * wrapClientException(...). The message is the exception's own text unless the response body
     * decodes as ErrorJSON, in which case its description is used.
     */
    protected final DataAccessException wrapClientException(UniformInterfaceException ex, String id) {
        final ClientResponse response = ex.getResponse();
        final int status = response.getStatus();
        String message = ex.getMessage();
        ErrorJSON error = null;

        try {
            error = response.getEntity(ErrorJSON.class);
            message = error.getError_description();
        } catch (RuntimeException re) {
            if (log.isWarnEnabled()) {
                log.warn("Failed to decode ErrorJSON", re);
            }
        }

        if (status == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
            return new ItemNotFoundException(itemAccessor.getItemType().getSimpleName(), id);
        }

        if (status == ClientResponse.Status.BAD_REQUEST.getStatusCode()) {
            String devMessage = null;
            if (error != null) {
                devMessage = error.getError_developer_message();
            }
            // Prefers the server's developer message when it is non-empty. Otherwise it uses the
            // message resolved above.
            return new DataWriteException(devMessage != null && devMessage.length() > 0 ? devMessage : message, ex);
        }

        if (status == ClientResponse.Status.CONFLICT.getStatusCode()) {
            return new NotUniqueFieldException(itemAccessor.getItemType().getSimpleName(), "id");
        }

        if (status == ClientResponse.Status.FORBIDDEN.getStatusCode()) {
            return new SecurityViolationException(message, ex);
        }

        return new DataAccessException(message, ex);
    }

    public FieldPartial<F> getDefaultPartial() {
        return _partial;
    }

    public void setDefaultPartial(FieldPartial<F> partial) {
        // The union keeps the minimal fields in every fetch, whatever partial the caller passes.
        _partial = minimalPartial.union(partial);
    }

    public RemoteAPI getRemoteAPI() {
        return myRemoteAPI;
    }

    public void setRemoteAPI(RemoteAPI remoteAPI) {
        myRemoteAPI = remoteAPI;
    }

    /**
     * A concrete filter with no extra conditions, needed because BaseFilter can't be instantiated
     * directly.
     */
    private static class DefaultFilter extends BaseFilter<BaseFilter> {
    }
}
