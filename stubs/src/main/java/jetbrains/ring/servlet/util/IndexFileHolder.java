// Stand-in for the sign-in server's servlet library: the welcome page of the static servlet. Each occurrence of the replace
// pattern in it is replaced by the context tag, in which {contextPath} stands for the base path.
package jetbrains.ring.servlet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import jetbrains.ring.servlet.LookupResult;

public class IndexFileHolder {
  public static final String CONTEXT_PATH_PLACEHOLDER = "{contextPath}";

  private final URL welcomePage;
  private final String replacePattern;
  private final String contextTag;
  private final String cacheControl;
  private final ConcurrentMap<String, LookupResult.IndexResource> byContextPath = new ConcurrentHashMap<String, LookupResult.IndexResource>();
  private volatile String template;

  public IndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
    this.welcomePage = welcomePage;
    this.replacePattern = replacePattern;
    this.contextTag = contextTag;
    this.cacheControl = cacheControl;
  }

  /**
   * The page for the absolute base URL of the request.
   */
  public LookupResult.IndexResource getIndexResource(HttpServletRequest request) throws IOException {
    String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
    return getIndexResource(base);
  }

  public LookupResult.IndexResource getIndexResource(String contextPath) throws IOException {
    LookupResult.IndexResource resource = byContextPath.get(contextPath);
    if (resource == null) {
      String page = getTemplate();
      if (replacePattern != null && replacePattern.length() > 0 && contextTag != null) {
        page = page.replace(replacePattern, contextTag.replace(CONTEXT_PATH_PLACEHOLDER, contextPath));
      }
      resource = new LookupResult.IndexResource(page.getBytes(StandardCharsets.UTF_8), cacheControl);
      byContextPath.putIfAbsent(contextPath, resource);
    }
    return resource;
  }

  private String getTemplate() throws IOException {
    if (template == null) {
      InputStream in = welcomePage.openStream();
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
        template = new String(out.toByteArray(), StandardCharsets.UTF_8);
      } finally {
        in.close();
      }
    }
    return template;
  }
}
