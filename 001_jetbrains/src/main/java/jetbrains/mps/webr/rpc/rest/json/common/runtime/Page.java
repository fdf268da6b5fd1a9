/*
 * Read-only view of one page of results; callers follow getNext to fetch the rest.
 */
package jetbrains.mps.webr.rpc.rest.json.common.runtime;

import java.util.List;

/**
 * One page of a paged REST listing: its items and the link to the next page (null or empty on
 * the last page).
 */
public interface Page<T> {
  List<T> getItems();

  String getNext();
}
