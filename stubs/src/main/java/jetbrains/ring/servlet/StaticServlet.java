// Stand-in for the sign-in server's servlet library: serves the files of a web client from a folder or class path
// location and answers every path without a file with the welcome page, so client-side routes work.
// Init parameters: resourceBase (a URL, or a class path folder; default "/static"), welcomePage
// (default "index.html"), replacePattern and contextTag (see IndexFileHolder), cacheControl (for files)
// and indexCacheControl (for the welcome page).
package jetbrains.ring.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.ring.servlet.util.IndexFileHolder;

public class StaticServlet extends HttpServlet {
  private String resourceBase;
  private String cacheControl;
  private IndexFileHolder indexFileHolder;

  @Override
  public void init() throws ServletException {
    resourceBase = param("resourceBase", "/static");
    if (resourceBase.endsWith("/")) {
      resourceBase = resourceBase.substring(0, resourceBase.length() - 1);
    }
    cacheControl = param("cacheControl", "max-age=3600");
    URL welcomePage = find("/" + param("welcomePage", "index.html"));
    if (welcomePage != null) {
      indexFileHolder = createIndexFileHolder(welcomePage, param("replacePattern", "<base href=\"/\">"),
          param("contextTag", "<base href=\"" + IndexFileHolder.CONTEXT_PATH_PLACEHOLDER + "/\">"), param("indexCacheControl", "no-cache"));
    }
  }

  protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
    return new IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    lookup(request).respond(request, response);
  }

  protected LookupResult lookup(HttpServletRequest request) throws IOException {
    String path = (request.getServletPath() == null ? "" : request.getServletPath()) + (request.getPathInfo() == null ? "" : request.getPathInfo());
    if (path.contains("..")) {
      return new LookupResult.NotFound();
    }
    URL file = path.length() > 1 && !path.endsWith("/") ? find(path) : null;
    if (file != null) {
      return new LookupResult.Resource(file, getServletContext().getMimeType(path.substring(path.lastIndexOf('/') + 1)), cacheControl);
    }
    if (indexFileHolder == null) {
      return new LookupResult.NotFound();
    }
    return indexFileHolder.getIndexResource(request);
  }

  private URL find(String path) {
    try {
      if (resourceBase.contains(":")) {
        URL url = new URL(resourceBase + path);
        if ("file".equals(url.getProtocol())) {
          return new java.io.File(url.getPath()).isFile() ? url : null;
        }
        return url;
      }
      return getClass().getResource(resourceBase + path);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  private String param(String name, String defaultValue) {
    String value = getInitParameter(name);
    return value == null ? defaultValue : value;
  }
}
