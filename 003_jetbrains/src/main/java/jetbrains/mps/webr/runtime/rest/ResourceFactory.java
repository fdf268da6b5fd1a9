/*
 * Creates a resource for a URI and REST method, or returns null so that RESTFactoryContainer moves
 * on to the next factory.
 */
package jetbrains.mps.webr.runtime.rest;

public interface ResourceFactory {
    Resource createResource(String uri, RestMethod method);
}
