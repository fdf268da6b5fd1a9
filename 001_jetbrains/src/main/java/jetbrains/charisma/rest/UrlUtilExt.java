/*
 * Adapts framework Url objects either as local links or, without the leading "/rest/", as relative
 * java.net.URI values for redirects.
 */
package jetbrains.charisma.rest;

import java.net.URI;
import java.net.URISyntaxException;

import webr.framework.url.UrlUtil;

/**
 * Turns a REST url (UrlUtil.getRestPathUri, "/rest/...") into a link or a redirect location.
 */
public class UrlUtilExt {
  private static final String REST_PREFIX = "/rest/";

  private UrlUtilExt() {
  }

  /**
   * The url under the context path of the current request, for links in pages.
   */
  public static UrlUtil.Url toContextPath(UrlUtil.Url url) {
    url.setIsLocal();
    // The same Url instance is returned, not a new one.
    return url;
  }

  /**
   * The url without its "/rest/" prefix, as a relative URI; JAX-RS resolves it against the REST
   * base URI (context path + "/rest/").
   */
  public static URI toNoPrefixURI(UrlUtil.Url url) {
    String s = url.toString();
    // Only a leading prefix is cut: "/rest/issue/X-1" becomes "issue/X-1", and other strings are
    // parsed unchanged.
    if (s.startsWith(REST_PREFIX)) {
      s = s.substring(REST_PREFIX.length());
    }
    try {
      return new URI(s);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }
}
