// Stand-in for the sign-in server's servlet library: what a request to the static servlet resolves to.
package jetbrains.ring.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class LookupResult {

  public abstract void respond(HttpServletRequest request, HttpServletResponse response) throws IOException;

  /**
   * A file served as it is.
   */
  public static class Resource extends LookupResult {
    private final URL url;
    private final String contentType;
    private final String cacheControl;

    public Resource(URL url, String contentType, String cacheControl) {
      this.url = url;
      this.contentType = contentType;
      this.cacheControl = cacheControl;
    }

    public URL getUrl() {
      return url;
    }

    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
      URLConnection connection = url.openConnection();
      long lastModified = connection.getLastModified();
      long since = request.getDateHeader("If-Modified-Since");
      if (lastModified > 0 && since >= 0 && lastModified / 1000 <= since / 1000) {
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      response.setContentType(contentType != null ? contentType : "application/octet-stream");
      if (lastModified > 0) {
        response.setDateHeader("Last-Modified", lastModified);
      }
      if (cacheControl != null) {
        response.setHeader("Cache-Control", cacheControl);
      }
      InputStream in = connection.getInputStream();
      try {
        OutputStream out = response.getOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      } finally {
        in.close();
      }
    }
  }

  /**
   * The welcome page, with its context references filled in.
   */
  public static class IndexResource extends LookupResult {
    private final byte[] content;
    private final String cacheControl;

    public IndexResource(byte[] content, String cacheControl) {
      this.content = content;
      this.cacheControl = cacheControl;
    }

    public byte[] getContent() {
      return content;
    }

    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.setContentType("text/html;charset=UTF-8");
      if (cacheControl != null) {
        response.setHeader("Cache-Control", cacheControl);
      }
      response.setContentLength(content.length);
      response.getOutputStream().write(content);
    }
  }

  public static class NotFound extends LookupResult {
    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
}
