/*
 * Marker type for REST resource beans that RestResourceContainer.setRestResources registers with
 * Jersey.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public interface RestResource {
}
