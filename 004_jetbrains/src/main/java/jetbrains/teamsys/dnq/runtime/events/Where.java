/*
 * Four dispatch points: three synchronous ones around flushing and constraint checks, and one
 * asynchronous after flush.
 */
package jetbrains.teamsys.dnq.runtime.events;

enum Where {SYNC_BEFORE_FLUSH, SYNC_BEFORE_CONSTRAINTS, SYNC_AFTER_FLUSH, ASYNC_AFTER_FLUSH}
