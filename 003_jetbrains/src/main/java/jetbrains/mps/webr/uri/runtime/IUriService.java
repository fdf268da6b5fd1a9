/*
 * Declares two lookups, each turning a resource path string into a URI string.
 */
package jetbrains.mps.webr.uri.runtime;

public interface IUriService {
  String getResourceUri(String resourcePath);

  String getClasspathResourceUri(String resourcePath);
}
