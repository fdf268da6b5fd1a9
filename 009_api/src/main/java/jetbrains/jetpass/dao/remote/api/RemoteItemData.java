/*
 * Pairs a proxy item with the invocation handler that backs it, so the accessor can write fields
 * into the object callers read.
 */
package jetbrains.jetpass.dao.remote.api;

import jetbrains.jetpass.api.IdItem;

public class RemoteItemData <I extends IdItem, J extends I> {
  private I item;
  private RemoteInvocationHandler<I, J> handler;

  public RemoteItemData(I item, RemoteInvocationHandler<I,J> handler) {
    this.item = item;
    this.handler = handler;
  }

  public I getItem() {
    return item;
  }

  RemoteInvocationHandler<I, J> getHandler() {
    return handler;
  }
}
