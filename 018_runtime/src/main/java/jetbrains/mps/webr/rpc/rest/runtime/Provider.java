package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Marks a JAX-RS provider (reader, writer, resolver) that Spring hands to
 * DefaultRestRequestHandler.setProviders.
 */
public interface Provider {
}
