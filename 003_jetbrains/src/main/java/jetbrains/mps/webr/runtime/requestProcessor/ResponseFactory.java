/*
 * Builds ResponseAction objects, deferred writers that run later against the servlet response.
 * Content actions set the content type, encoding and cache headers, then stream their bytes. Error
 * helpers log the message at error level and wrap it in an ErrorResponseAction carrying the HTTP
 * status. getInstance hands out one shared plain factory for ordinary requests and a shared
 * JsResponseFactory for XMLHttpRequest calls, each created on first use.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import eu.medsea.mimeutil.MimeUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.mps.webr.runtime.servlet.ResourceWrapper;
import jetbrains.mps.webr.runtime.servlet.ServletUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.hash.HashFileNameUtil;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ErrorResponseAction;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class ResponseFactory {
  /**
   * Shared factory for non-XMLHttpRequest requests, created by getInstance on first use.
   */
  private static ResponseFactory instance;
  /**
   * Shared factory for XMLHttpRequest requests, created by getJsResponseFactory on first use.
   */
  private static JsResponseFactory jsInstance;

  protected ResponseFactory() {
  }

  protected static Log log = LogFactory.getLog(ResponseFactory.class);

  /**
   * Encodes the content to UTF-8 when the action is built rather than when it runs, so a null
   * content fails here and the bytes are fixed before doAction.
   */
  public ResponseAction getTextContentResponse(final MimeType mimeType, final String content) {
    final Wrappers._T<byte[]> bytes = new Wrappers._T<byte[]>();
    try {
      bytes.value = content.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    ResponseAction action = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.setContentType(mimeType.getPresentation());
        response.setCharacterEncoding("UTF-8");
        CacheControlUtil.setNonCacheableHeaders(response);
        response.getOutputStream().write(bytes.value);
      }
    };
    return action;
  }

  /**
   * Returns null when there is no component. Otherwise the returned action brackets the render
   * between bc.start and bc.end. onFinish runs in the finally block even if rendering throws, so
   * it must not be null.
   */
  public ResponseAction getHtmlRenderResponseAction(final TemplateComponent tc, final TBuilderContext bc, final _FunctionTypes._void_P0_E0 onFinish) {
    if (tc == null) {
      return null;
    }
    ResponseAction action = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        try {
          response.setContentType(MimeType.TEXT_HTML.getPresentation());
          response.setCharacterEncoding("UTF-8");
          CacheControlUtil.setNonCacheableHeaders(response);
          bc.start(response);
          tc.render(bc);
          String content = bc.getText();
          // A null result from the builder writes no body, but the headers and bc.end still apply.
          if (content != null) {
            response.getWriter().write(content);
          }
          bc.end();
        } finally {
          onFinish.invoke();
        }
      }
    };
    return action;
  }

  /**
   * Renders the text immediately, inside a builder thread context that is closed in finally even
   * if getText throws. It returns null, not an error action, when textBuilder is null.
   */
  public ResponseAction getXmlRenderResponseAction(TextBuilder textBuilder, Map<String, Object> rootMap) {
    TBuilderContext builderContext = new TBuilderContext();
    ResponseAction responseAction = null;
    if (textBuilder != null) {
      String text = null;
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      try {
        text = textBuilder.getText(rootMap, builderContext);
      } finally {
        BuilderThreadContext.close();
      }
      responseAction = getTextContentResponse(MimeType.TEXT_XML, text);
    }
    return responseAction;
  }

  /**
   * Lower-case file extensions served without checking that the request used a hashed name. The
   * lookup is case-sensitive, so "CSS" is not in the set.
   */
  private static Set<String> UNCHECKED_RESOURCES = new HashSet<String>();

  static {
    UNCHECKED_RESOURCES.add("css");
    UNCHECKED_RESOURCES.add("js");
    UNCHECKED_RESOURCES.add("html");
    UNCHECKED_RESOURCES.add("htm");
    UNCHECKED_RESOURCES.add("gif");
    UNCHECKED_RESOURCES.add("png");
    UNCHECKED_RESOURCES.add("jpeg");
    UNCHECKED_RESOURCES.add("jpg");
    UNCHECKED_RESOURCES.add("ico");
    UNCHECKED_RESOURCES.add("jar");
    UNCHECKED_RESOURCES.add("zip");
    UNCHECKED_RESOURCES.add("jnlp");
    UNCHECKED_RESOURCES.add("swf");
  }

  /**
   * Resolves the requested path to a real resource path and serves it only if it exists and either
   * its extension is in UNCHECKED_RESOURCES or the request path equals one of its two hash paths.
   * For example, "x.txt" requested by its plain name gets 403, while "x.css" is served either way.
   * A missing resource, or an IllegalArgumentException from the lookups, falls through to 404.
   */
  public ResponseAction getResourceResponse(String path) {
    ResponseAction responseAction = null;
    final Wrappers._T<String> rp = new Wrappers._T<String>(null);
    try {
      rp.value = HashFileNameUtil.getPath(path);
      String hashPath_old = HashFileNameUtil.getHashPath(rp.value, false);
      String hashPath_new = HashFileNameUtil.getHashPath(rp.value, true);
      final ResourceWrapper rw = ServletUtil.getResourceWrapper(rp.value);
      if (rw != null && rw.exists()) {
        String ext = FilenameUtils.getExtension(rp.value);
        if (UNCHECKED_RESOURCES.contains(ext) || ObjectUtils.equals(hashPath_old, path) || ObjectUtils.equals(hashPath_new, path)) {
          // The wrapper is closed in this action's finally block once copying ends or fails.
          responseAction = new ResponseAction() {
            public void doAction(HttpServletResponse response) throws IOException {
              try {
                ServletContext servletContext = BaseApplication.getServlet().getServletContext();
                String mimeType = servletContext.getMimeType(rp.value);
                if (StringUtils.isNotEmpty(mimeType)) {
                  response.setContentType(mimeType);
                }
                // Resources are sent with the cacheable header set, since their URLs are either
                // hash-checked or in the unchecked list.
                CacheControlUtil.setHeaders(response, true);
                IOUtils.copy(rw.inputStream(), response.getOutputStream());
              } finally {
                rw.close();
              }
            }
          };
        } else {
          // The wrapper is closed straight away here, because no action will ever read it.
          rw.close();
          responseAction = getForbiddenResponse("No access to resource [" + rp.value + "] by url [" + path + "]");
        }
      }
    } catch (IllegalArgumentException e) {
      if (log.isWarnEnabled()) {
        log.warn("Error accessing resource", e);
      }
    }
    if (responseAction == null) {
      // The message names the resolved path when resolution succeeded, and the raw request path
      // when it failed before that.
      responseAction = getNotFoundResponse("Resource [" + (rp.value == null ? path : rp.value) + "] was not found");
    }
    return responseAction;
  }

  public ResponseAction getNotFoundResponse(String errorMessage) {
    if (log.isErrorEnabled()) {
      log.error(errorMessage);
    }
    return new ErrorResponseAction(404, errorMessage);
  }

  public ResponseAction getForbiddenResponse(String errorMessage) {
    if (log.isErrorEnabled()) {
      log.error(errorMessage);
    }
    return new ErrorResponseAction(403, errorMessage);
  }

  public ResponseAction getInternalServerErrorResponse(String errorMessage) {
    if (log.isErrorEnabled()) {
      log.error(errorMessage);
    }
    return new ErrorResponseAction(500, errorMessage);
  }

  public ResponseAction getNotImplementedServerErrorResponse(String errorMessage) {
    if (log.isErrorEnabled()) {
      log.error(errorMessage);
    }
    return new ErrorResponseAction(501, errorMessage);
  }

  /**
   * Passes -1 as the size, so no Content-Length header is sent.
   */
  public ResponseAction getSendFileResponse(final String mimeType, final String fileName, final InputStream is, final boolean cache) {
    return getSendFileResponse(mimeType, fileName, is, cache, -1);
  }

  /**
   * Copies the stream to the response with copyLarge, so sizes past the int range work. The stream
   * is closed after use even when the copy fails, and errors from close are ignored.
   */
  public ResponseAction getSendFileResponse(final String mimeType, final String fileName, final InputStream is, final boolean cache, final long size) {
    ResponseAction action = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        try {
          if (StringUtils.isNotEmpty(mimeType)) {
            response.setContentType(mimeType);
          } else {
            // With no MIME type given, MimeUtil2's unknown-type marker is used as the content
            // type.
            response.setContentType(MimeUtil2.UNKNOWN_MIME_TYPE.toString());
          }
          response.setHeader("Content-Disposition", "filename=\"" + fileName + "\"");
          // Only a positive size sets Content-Length, so 0 and -1 both leave it out.
          if (size > 0) {
            response.setHeader("Content-Length", Long.toString(size));
          }
          CacheControlUtil.setHeaders(response, cache);
          IOUtils.copyLarge(is, response.getOutputStream());
        } finally {
          try {
            is.close();
          } catch (IOException e) {
            // nop
          }
        }
      }
    };
    return action;
  }


  public ResponseAction getRedirectResponse(final String actionUrl) {
    ResponseAction action = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.sendRedirect(actionUrl);
      }
    };
    return action;
  }

  /**
   * In this class, redirect back, redirect self, the default response and do-nothing all end in a
   * 500 error action with a fixed message.
   */
  public ResponseAction getRedirectBackResponse() {
    return getInternalServerErrorResponse("Can't redirect back");
  }

  public ResponseAction getRedirectSelfResponse() {
    return getInternalServerErrorResponse("Can't redirect self");
  }

  public ResponseAction getDefaultResponse() {
    return getRedirectSelfResponse();
  }

  public ResponseAction getDoNothingResponse() {
    return getInternalServerErrorResponse("Can't do nothing");
  }

  /**
   * Sends 401 with a Basic challenge whose realm is put between quotes exactly as given.
   */
  public ResponseAction getAuthRequiredResponse(final String realm) {
    ResponseAction action = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.setStatus(401, "Authorization required");
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
      }
    };
    return action;
  }

  /**
   * The choice is made again on every call from the current request's headers, so callers should
   * not cache the result across requests.
   */
  public static ResponseFactory getInstance() {
    if (!isXMLHttpRequest()) {
      if (instance == null) {
        instance = new ResponseFactory();
      }
      return instance;
    }
    return getJsResponseFactory();
  }

  public static JsResponseFactory getJsResponseFactory() {
    if (jsInstance == null) {
      jsInstance = new JsResponseFactory();
    }
    return jsInstance;
  }

  /**
   * Returns false when no request is bound to the current thread. Otherwise the X-Requested-With
   * header is compared with "XMLHttpRequest" ignoring case.
   */
  public static boolean isXMLHttpRequest() {
    HttpServletRequest request = BaseApplication.getRequest();
    boolean xmlHttpRequest = false;
    if (request != null) {
      String requestedWith = request.getHeader("X-Requested-With");
      xmlHttpRequest = "XMLHttpRequest".equalsIgnoreCase(requestedWith);
      if (!xmlHttpRequest) {
        // multipart uploads may pass the marker as a request parameter instead of a header
        if (ServletFileUpload.isMultipartContent(request)) {
          requestedWith = request.getParameter("X-Requested-With");
          xmlHttpRequest = "XMLHttpRequest".equalsIgnoreCase(requestedWith);
        }
      }
    }
    return xmlHttpRequest;
  }
}
