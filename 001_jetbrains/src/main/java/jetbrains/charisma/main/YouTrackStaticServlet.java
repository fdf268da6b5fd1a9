/*
 * Serves static files like StaticServlet but builds an index page holder that picks the index
 * resource from the request's context path alone.
 */
package jetbrains.charisma.main;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import jetbrains.ring.servlet.LookupResult;
import jetbrains.ring.servlet.StaticServlet;
import jetbrains.ring.servlet.util.IndexFileHolder;

public class YouTrackStaticServlet extends StaticServlet {
  protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
    return new IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl) {
      public LookupResult.IndexResource getIndexResource(HttpServletRequest request) throws IOException {
        // Delegates to the holder's context-path overload.
        return getIndexResource(request.getContextPath());
      }
    };
  }
}
