/*
 * Describes one served resource, so that links can be written and the server knows how to serve
 * it.
 */
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

/**
 * A resource a page links to: its class path, the URL it is served under and whether the server
 * preprocesses it (CSS url rewriting).
 */
public interface UrlGetter {
  String getResourcePath();

  String getUrl();

  boolean isNeedPreprocessing();
}
