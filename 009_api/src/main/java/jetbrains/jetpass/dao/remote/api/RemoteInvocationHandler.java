/*
 * Handles calls on a proxy that stands for a remote item and forwards each call to a backing DTO.
 * The handler records which fields of the DTO have been loaded in a 64-bit mask. When a getter for
 * a field that isn't loaded is called, the accessor is asked to fetch that field before the call
 * goes through. If the data store's version has advanced since this handler last synchronized, the
 * handler first copies the DTO, mask and version from the handler now stored for the same id.
 */
package jetbrains.jetpass.dao.remote.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jetbrains.jetpass.api.IdItem;

public class RemoteInvocationHandler<I extends IdItem, J extends I>
        implements InvocationHandler {
    /**
     * Bit n is set once the field at getter index n has been loaded. For example, a mask of 0b101
     * means fields 0 and 2 are loaded.
     */
    private long loadedFieldsBitSet;

    private RemoteItemAccessor<I, J> accessor;
    private long version;
    private J dto;

    public RemoteInvocationHandler(RemoteItemAccessor<I, J> factory, J dto) {
        this.dto = dto;
        this.accessor = factory;
        this.version = factory.getDataStore().getVersion();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        RemoteItemStore<I, J> store = accessor.getDataStore();
        // A higher store version means the entry may have been replaced. The handler adopts the
        // current entry's state, and a missing entry means the item was removed.
        if (store.getVersion() > version) {
            RemoteItemData<I, J> data = store.getData(dto.getId());
            if (data == null) {
                throw new IllegalStateException("Entity was removed!");
            }
            RemoteInvocationHandler<I, J> handler = data.getHandler();
            dto = handler.dto;
            loadedFieldsBitSet = handler.loadedFieldsBitSet;
            version = handler.version;
        }

        int fieldGetterIndex = accessor.getFieldGetterIndex(method);
        // A negative index means the method isn't a field getter, so it is never fetched lazily.
        if (fieldGetterIndex >= 0 && !isFieldSet(fieldGetterIndex)) {
            accessor.requestFieldValue(dto, method);
        }

        RemoteValueWrapper wrapper = accessor.getValueWrapper(method);

        Object returned = method.invoke(dto, args);
        // Only methods that have a wrapper get their result transformed. Other methods return the
        // DTO's value as is.
        if (wrapper != null) {
            returned = wrapper.wrap(returned);
        }

        return returned;
    }

    private boolean isFieldSet(int fieldIndex) {
        return ((loadedFieldsBitSet >> fieldIndex) & 1) == 1;
    }

    public void setFieldValue(int fieldIndex, Method setterMethod, Object value)
            throws InvocationTargetException, IllegalAccessException {
        // Marks the field as loaded, so later getter calls skip the remote fetch.
        loadedFieldsBitSet |= (1l << fieldIndex);
        setterMethod.invoke(dto, value);
    }
}
