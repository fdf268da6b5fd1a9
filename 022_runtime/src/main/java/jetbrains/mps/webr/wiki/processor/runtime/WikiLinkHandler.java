/*
 * Contract for turning a wiki link id into a URL string.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

public interface WikiLinkHandler {
  public String getUrl(String id);
}
