/*
 * Turns a wiki link into a URL; WikiLinksManager consults several of these in turn.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

public interface WikiLinkHandler {
	public String getUrl(String link);
}
