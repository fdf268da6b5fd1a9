/*
 * Builds the framework's URL strings (controller actions, templates, REST, static and classpath
 * resources, stored files) through the nested Url builder. Each helper creates a Url, usually
 * marks it local, adds path elements that are split on '/' and percent-encoded, adds query
 * parameters, and renders the result with toString. Rendering reads the current request's context
 * path or, for non-local URLs, the global base URL from the hostToBaseUrlConfiguration bean.
 * Results therefore depend on the request and builder context of the calling thread. Query
 * parameters whose value is null or renders empty are dropped at render time.
 */
package webr.framework.url;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.debug.DebugFileUtil;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.uri.hash.HashFileNameUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public final class UrlUtil {

  private UrlUtil() {
  }

  /**
   * No action element is added, because a null action name is skipped, and no window_id is added.
   */
  public static String getActionUrl(String controllerName, QueryParameter... queryParameters) {
    return getActionUrl(controllerName, null, false, true, null, queryParameters);
  }

  /**
   * For example, controller "Issue" with id parameter "id" and parameters id=5 and tab=x gives
   * "<context>/issue/5?tab=x".
   */
  public static String getDispatchActionUrl(String controllerName, String idParameterName, QueryParameter... queryParameters) {
    return getActionUrl(controllerName, null, false, true, idParameterName, queryParameters);
  }

  public static String getActionUrl(String controllerName, String actionName) {
    return getActionUrl(controllerName, actionName, false);
  }

  public static String getXmlActionUrl(String controllerName, String actionName) {
    return getActionUrl(controllerName, actionName, true);
  }

  /**
   * This overload always skips the window id, so the two-argument public forms never add
   * window_id.
   */
  private static String getActionUrl(String controllerName, String actionName, boolean isXml, QueryParameter... queryParameters) {
    return getActionUrl(controllerName, actionName, isXml, true, queryParameters);
  }

  public static String getActionUrl(String controllerName, String actionName, boolean isXml, boolean skipWindowId, QueryParameter... queryParameters) {
    return getActionUrl(controllerName, actionName, isXml, skipWindowId, null, queryParameters);
  }

  public static String getActionUrl(String controllerName, String actionName, boolean isXml, boolean skipWindowId, String idParameterName, QueryParameter... queryParameters) {
    Url url = new Url();
    // The URL is local unless the thread's builder context reports no local links; in that case it
    // renders under the global base URL.
    url.setIsLocal();
    // "IssueList" becomes "issueList"; a null action name adds nothing.
    url.addPathElements(StringUtils.uncapitalize(controllerName), actionName);
    if (isXml) {
      // The expression yields "xml", which becomes the final path element; XML URLs never get a
      // window_id.
      url.addPathElements("/xml".substring(1));
    } else if (url.isLocal() && !skipWindowId) {
      String windowId = BaseApplication.getCurrentWindowId();
      if (windowId != null) {
        url.addQueryParameter("window_id", windowId);
      }
    }
    // Each parameter with the matching name becomes a path element, in argument order; all other
    // parameters stay in the query.
    if (StringUtils.isNotEmpty(idParameterName)) {
      for (QueryParameter queryParameter : queryParameters) {
        String name = queryParameter.getName();
        if (name.equals(idParameterName)) {
          url.addPathElements(queryParameter.getValue().toString());
        } else {
          url.addQueryParameters(queryParameter);
        }
      }
    } else {
      url.addQueryParameters(queryParameters);
    }

    return url.toString();
  }


  public static String getRssTemplateUri(String rssTemplateName, QueryParameter... queryParameters) {
    Url url = new Url();
    url.setIsLocal();
    // With template "Feed" this renders as "<context>/_rss/feed" followed by any non-empty
    // parameters.
    url.addPathElements("_rss", StringUtils.uncapitalize(rssTemplateName));
    url.addQueryParameters(queryParameters);
    return url.toString();
  }

  /**
   * If idParameterName is not null or empty, the query parameter with such name is used as a path element.
   */
  public static String getHtmlTemplateUri(String htmlTemplateName, String idParameterName, QueryParameter... queryParameters) {
    Url url = new Url();
    url.setIsLocal();
    url.addPathElements(StringUtils.uncapitalize(htmlTemplateName));
    if (StringUtils.isNotEmpty(idParameterName)) {
      for (QueryParameter queryParameter : queryParameters) {
        String name = queryParameter.getName();
        if (name.equals(idParameterName)) {
          Object value = queryParameter.getValue();
          // An id parameter with a null value is dropped entirely; it goes into neither the path
          // nor the query.
          if (value != null) {
            url.addPathElement(value.toString());
          }
        } else {
          url.addQueryParameters(queryParameter);
        }
      }
    } else {
      url.addQueryParameters(queryParameters);
    }

    return url.toString();
  }

  /**
   * setIsLocal is not called, so no context path or base URL is prefixed: resource "issues" with
   * id=3 renders "/rest/issues?id=3". The Url is returned so callers can extend it.
   */
  public static Url getRestUri(String resource, QueryParameter... queryParameters) {
    Url url = new Url();
    url.addPathElements("rest", resource);
    url.addQueryParameters(queryParameters);
    return url;
  }

  /**
   * Like getRestUri, with several path elements and no query: "/rest/a/b".
   */
  public static Url getRestPathUri(String... pathElements) {
    Url url = new Url();
    url.addPathElements("rest");
    // Each argument is split on '/', so "a/b" adds two elements, just as two separate arguments
    // would.
    return url.addPathElements(pathElements);
  }

  /**
   * Percent-decodes a URI path; unlike form decoding, '+' stays a plus sign.
   */
  public static String decode(String uri, String encoding) throws UnsupportedEncodingException {
    // For example, "a+b%20c" becomes "a%2Bb%20c" and then decodes to "a+b c".
    return URLDecoder.decode(uri.replace("+", "%2B"), encoding);
  }

  /**
   * A path under the request's context path becomes an absolute URL under the global base URL;
   * anything else is returned as it is.
   */
  public static String tryPrependBaseUrl(String url) {
    String baseUrl = getGlobalBaseUrl();
    HttpServletRequest request = BaseApplication.getRequest();
    // The URL stays unchanged when there is no base URL, no current request, a null URL, or a URL
    // outside the context path.
    if (StringUtils.isEmpty(baseUrl) || request == null || url == null || !url.startsWith(request.getContextPath() + "/")) {
      return url;
    }
    // With context path "/app" and base URL "base/", "/app/_persistent/f" becomes
    // "base/_persistent/f"; the trailing slash is removed so it is not doubled.
    return StringUtils.removeEnd(baseUrl, "/") + url.substring(request.getContextPath().length());
  }

  public static String getResourceUri(String resourcePath) {
    Url url = new Url();
    url.setIsLocal();
    // The second argument tells HashFileNameUtil whether the path ends with ".css". Any '/' in the
    // returned hash path is split into separate elements.
    url.addPathElements("_resources", HashFileNameUtil.getHashPath(resourcePath, resourcePath.endsWith(".css")));
    return url.toString();
  }

  /**
   * The URL is not computed here: getUrl rebuilds it on every call, so it uses the request and
   * builder context at that moment. toString gives the raw resource path.
   */
  public static DeferredUrl getDeferredResourceUri(final String resourcePath) {
    return new DeferredUrl() {
      public String getResourcePath() {
        return resourcePath;
      }

      public String getUrl() {
        return getResourceUri(resourcePath);
      }

      // Resource URLs report true here, while the classpath variant below reports false.
      public boolean isNeedPreprocessing() {
        return true;
      }

      @Override
      public String toString() {
        return resourcePath;
      }
    };
  }

  public static String getClasspathResourceUri(String resourcePath) {
    return getClasspathResourceUri(resourcePath, true);
  }

  public static String getClasspathResourceUri(String resourcePath, boolean hashedName) {
    Url url = new Url();
    url.setIsLocal();
    // When hashedName is true, the path passes through DebugFileUtil.getDebugFile; otherwise it is
    // used as given.
    url.addPathElements("_classpath", hashedName ?
        DebugFileUtil.getDebugFile(resourcePath) : resourcePath);
    return url.toString();
  }

  /**
   * Works the same way as getDeferredResourceUri, but with the classpath URL scheme and
   * preprocessing false.
   */
  public static DeferredUrl getDeferredClasspathResourceUri(final String resourcePath) {
    return new DeferredUrl() {
      public String getResourcePath() {
        return resourcePath;
      }

      public String getUrl() {
        return getClasspathResourceUri(resourcePath);
      }

      public boolean isNeedPreprocessing() {
        return false;
      }

      @Override
      public String toString() {
        return resourcePath;
      }
    };
  }

  /**
   * A global URL starts with the global base URL instead of the request's context path.
   */
  public static String getPersistentFileUrl(Entity persistentFile, Integer width, Integer height, Boolean crop, boolean global) {
    String url = getPersistentFileUrl(persistentFile, width, height, crop);
    // A global URL only gets the base URL when the conditions checked in tryPrependBaseUrl hold;
    // otherwise the local form is returned.
    return global ? tryPrependBaseUrl(url) : url;
  }

  public static String getPersistentFileUrl(Entity persistentFile, Integer width, Integer height, Boolean crop) {
    Url url = new Url();
    url.setIsLocal();
    url.addPathElements("_persistent");
    String fileName = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(persistentFile, "PersistentFile")).getName(persistentFile);
    // An empty file name adds no element, so the path is just "_persistent".
    if (StringUtils.isNotEmpty(fileName)) {
      url.addPathElements(fileName);
    }
    url.addQueryParameter("file",
        BaseApplication.getCentralManager().
            toIdString(persistentFile));
    boolean isNew = false;
    // An entity that is not a TransientEntity is always treated as already saved.
    if (persistentFile instanceof TransientEntity) {
      isNew = ((TransientEntity) persistentFile).isNew();
    }

    // A new entity gets the current session id instead of a version; a saved one gets its version,
    // so the URL changes whenever the version does.
    if (isNew) {
      TransientStoreSession session = DnqUtils.getCurrentTransientSession();
      if (session != null) {
        url.addQueryParameter("session_id", session.getId());
      }
    } else {
      url.addQueryParameter("v", EntityOperations.getVersion(persistentFile));
    }
    // Optional size and crop parameters are added only when given; width 100 and crop false append
    // "&w=100&c=false", since "false" is non-empty.
    if (width != null) {
      url.addQueryParameter("w", width);
    }
    if (height != null) {
      url.addQueryParameter("h", height);
    }
    if (crop != null) {
      url.addQueryParameter("c", crop);
    }
    return url.toString();
  }

  public static String getRootURI() {
    // Needs a current request. An empty context path, as for an application deployed at the root,
    // becomes "/".
    String res = BaseApplication.getRequest().getContextPath();
    return "".equals(res) ? "/" : res;
  }

  public static String getHandlerUrl(TBuilderContext builderContext) {
    Url url = new Url();
    url.setIsLocal();
    url.addPathElements("_events");
    // A null window id is dropped at render time, which leaves "<context>/_events".
    url.addQueryParameter("window_id", builderContext.getWindowId());
    return url.toString();
  }

  public static String getGlobalBaseUrl() {
    // The bean is looked up on every call; caching happens inside the configuration object.
    HostToBaseUrlConfiguration c = (HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration");
    return c.getBaseUrl();
  }

  public enum UrlPrefix {
    /**
     * The only constant; setUrlPrefix does not read its argument, so any prefix selects the global
     * base URL.
     */
    BASE_URL
  }

  /**
   * Mutable builder. The lists stay null until something is added, and toString uses that to
   * decide whether a '?' may start the query.
   */
  public static final class Url {
    /**
     * myHasBaseUrl decides whether any prefix is rendered; myIsLocal chooses the context path over
     * the global base URL.
     */
    private boolean myHasBaseUrl = false;
    private boolean myIsLocal = false;
    private List<String> myPathElements = null;
    private List<QueryParameter> myQueryParameters = null;

    private boolean isLocal() {
      return myIsLocal;
    }

    public void setIsLocal() {
      boolean hasLocalLinks = true;
      BuilderThreadContext builderThreadContext = BuilderThreadContext.getBuilderThreadContext();
      // With no builder context on the thread the URL is local; otherwise it follows
      // hasLocalLinks. Either way a prefix is rendered.
      if (builderThreadContext != null) {
        hasLocalLinks = builderThreadContext.hasLocalLinks();
      }
      myIsLocal = hasLocalLinks;
      myHasBaseUrl = true;
    }

    public void setUrlPrefix(UrlPrefix prefix) {
      myHasBaseUrl = true;
      myIsLocal = false;
    }

    public Url addPathElements(String... pathElements) {
      for (String pathElement : pathElements) {
        if (pathElement != null) {
          // The list is created even if every segment turns out empty. For example,
          // addPathElements("") leaves an empty, non-null list, which still lets toString emit
          // '?'.
          if (myPathElements == null) {
            myPathElements = new ArrayList<String>();
          }
          // Leading, trailing or doubled slashes produce empty segments, which addPathElement
          // drops: "/xml" adds only "xml".
          String[] strings = pathElement.split("/");
          for (String s : strings) {
            addPathElement(s);
          }
        }
      }
      return this;
    }

    /**
     * Adds elements that are already URL-encoded, as they are.
     */
    public Url addPathElementsEncoded(String... pathElements) {
      for (String pathElement : pathElements) {
        // Elements are neither split nor encoded here; null and empty elements are still skipped.
        if (pathElement != null && pathElement.length() > 0) {
          if (myPathElements == null) {
            myPathElements = new ArrayList<String>();
          }
          myPathElements.add(pathElement);
        }
      }
      return this;
    }

    public void addPathElement(String pathElement) {
      if (pathElement != null && pathElement.length() > 0) {
        if (myPathElements == null) {
          myPathElements = new ArrayList<String>();
        }
        try {
          // Percent encoding of a path segment: space becomes "%20" (a "+" in a path is a plus sign
          // to MainServlet and to the REST container) and "/" would become "%2F", which is why
          // callers split on "/" first.
          String encoded = URLEncoder.encode(pathElement, "UTF-8").replace("+", "%20");
          myPathElements.add(encoded);
        } catch (UnsupportedEncodingException e) {
          // Java guarantees UTF-8 support, so this branch only satisfies the checked exception.
          throw new RuntimeException(e);
        }
      }
    }

    public void addQueryParameter(String name, Object value) {
      // Null values are accepted here and omitted when the URL is rendered.
      addQueryParameters(new QueryParameter(name, value));
    }

    public Url addQueryParameters(QueryParameter... queryParameters) {
      for (QueryParameter queryParameter : queryParameters) {
        // Null entries are skipped; duplicate names are kept, in the order they were added.
        if (queryParameter != null) {
          if (myQueryParameters == null) {
            myQueryParameters = new ArrayList<QueryParameter>();
          }
          myQueryParameters.add(queryParameter);
        }
      }
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();

      if (myHasBaseUrl) {
        if (myIsLocal) {
          HttpServletRequest request = BaseApplication.getRequest();
          // Without a current request no context path is written, so the path still starts with
          // "/".
          if (request != null) {
            builder.append(request.getContextPath());
          }
        } else {
          builder.append(UrlUtil.getGlobalBaseUrl());
        }
      }
      
      if (myPathElements != null) {
        for (String pathElement : myPathElements) {
          // Each element gets its own leading slash, so elements "a" and "b" render as "/a/b".
          builder.append("/");
          builder.append(pathElement);
        }
      }

      if (myQueryParameters != null) {
        boolean firstParameter = true;
        for (QueryParameter queryParameter : myQueryParameters) {
          String stringValue = null;
          if (queryParameter.getValue() != null) {
            stringValue = queryParameter.getValue().toString();
          }
          // A parameter with a null or empty value is skipped, name included, and does not count
          // as the first parameter.
          if (!StringUtils.isEmpty(stringValue)) {
            if (firstParameter) {
              // With neither a prefix nor a path list, the query renders bare, as in "a=1&b=2",
              // with no '?'.
              if (myHasBaseUrl || myPathElements != null) {
                builder.append('?');
              }
              firstParameter = false;
            } else {
              builder.append('&');
            }
            builder.append(queryParameter.getName());
            builder.append('=');

            try {
              // Only values are encoded, and only when isEncoded returns true; names are always
              // written as they are. A value "a b" with isEncoded true renders "a+b".
              if (queryParameter.isEncoded()) {
                stringValue = URLEncoder.encode(stringValue, "UTF-8");
              }
              builder.append(stringValue);
            } catch (UnsupportedEncodingException e) {
              throw new RuntimeException(e);
            }
          }
        }
      }
      return builder.toString();
    }

    public URI toURI() {
      try {
        // A rendered string that is not a valid URI, such as one holding a raw space from an
        // unencoded value, causes a RuntimeException wrapping the URISyntaxException.
        return new URI(toString());
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
