package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Marks a JAX-RS root resource that Spring hands to DefaultRestRequestHandler.setResources.
 */
public interface Resource {
}
