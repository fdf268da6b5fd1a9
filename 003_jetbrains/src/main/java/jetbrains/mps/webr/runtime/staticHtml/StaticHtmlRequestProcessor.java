package jetbrains.mps.webr.runtime.staticHtml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.servlet.ServletUtil;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.io.IOUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

/**
 * Serves files from the static HTML area when the central manager has static HTML enabled. Paths
 * ending in ".html" are rendered through the FreeMarker layout from StaticFtlUtil, any other
 * existing file is streamed as is with the MIME type the servlet context reports, and a missing
 * file gets the not-found response from ResponseFactory. Rendering happens inside processRequest,
 * while bytes reach the client only when the returned ResponseAction runs.
 */
public class StaticHtmlRequestProcessor implements RequestProcessor {
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public StaticHtmlRequestProcessor() {
  }

  /**
   * A request is claimed only when static HTML is on and ServletUtil.getHtmlFile finds a file for
   * getTail(0) of the URI.
   */
  public boolean isApplicable(RequestUri requestUri) {
    requestUri.getElement(0);
    boolean applicable = false;
    if (BaseApplication.getCentralManager().isUsingStaticHtml()) {
      String path = requestUri.getTail(0);
      File file = ServletUtil.getHtmlFile(path);
      applicable = file != null;
    }
    return applicable;
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    String path = requestUri.getTail(0);
    // The lookup is repeated here rather than carried over from isApplicable, so a file that is no
    // longer found yields the not-found response.
    File file = ServletUtil.getHtmlFile(path);

    ResponseAction responseAction;

    if (file != null) {

      // The extension only picks the renderer; getFtlResponse receives the path, which reaches the
      // layout as its nested parameter.
      if (path.endsWith(".html")) {
        responseAction = getFtlResponse(path, file);
      } else {
        final String path_final = path;
        final File file_final = file;
        // The file is opened only when the action runs and is closed by try-with-resources even if
        // copying fails.
        responseAction = new ResponseAction() {
          public void doAction(HttpServletResponse response) throws IOException {
            ServletContext servletContext = BaseApplication.getServlet().getServletContext();

            response.setContentType(servletContext.getMimeType(path_final));
            try (FileInputStream input = new FileInputStream(file_final)) {
              IOUtils.copy(input, response.getOutputStream());
            }
          }
        };

      }
    } else {
      responseAction = ResponseFactory.getInstance().getNotFoundResponse("Resource [" + path + "] was not found");
    }
    return responseAction;
  }

  private static ResponseAction getHtmlResponse(final String path, final File file) {
    final Wrappers._T<String> text = new Wrappers._T<String>(StaticHtmlUtil.getText(file));
    Map<String, Object> rootMap = MapSequence.fromMap(new HashMap<String, Object>());
    HtmlScanner.scan(text.value, rootMap);
    text.value = StaticHtmlUtil.getDefaultLayoutText(text.value, rootMap);
    ResponseAction responseAction = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        ServletContext servletContext = BaseApplication.getServlet().getServletContext();
        response.setContentType(servletContext.getMimeType(path));
        IOUtils.copy(new StringReader(text.value), response.getOutputStream());
      }
    };
    return responseAction;
  }

  /**
   * Renders eagerly, so template errors surface as a RuntimeException from processRequest before
   * anything is written; the action just copies the finished string.
   */
  private static ResponseAction getFtlResponse(final String path, final File file) {
    final String text = StaticFtlUtil.getText(path);
    ResponseAction responseAction = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        ServletContext servletContext = BaseApplication.getServlet().getServletContext();
        response.setContentType(servletContext.getMimeType(path));
        IOUtils.copy(new StringReader(text), response.getOutputStream());
      }
    };
    return responseAction;
  }
}
