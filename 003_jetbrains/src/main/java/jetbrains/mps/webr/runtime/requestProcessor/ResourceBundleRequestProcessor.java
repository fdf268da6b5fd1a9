/*
 * Serves a stored resource bundle for requests whose first path element is "_resourceBundle" in
 * any letter case. processRequest looks the bundle up by the rest of the path. It returns a 404
 * action when there is no such bundle, or else a deferred action that writes the bundle's bytes
 * with its own MIME type and the cacheable header set.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.mps.webr.runtime.resource.ResourceBundle;
import jetbrains.mps.webr.runtime.resource.ResourceBundleManager;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class ResourceBundleRequestProcessor implements RequestProcessor {
  public ResourceBundleRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    return "_resourceBundle".equalsIgnoreCase(requestUri.getElement(0));
  }

  private Map<RequestProcessor, String> dependentRequestProcessors;

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return this.dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> value) {
    this.dependentRequestProcessors = value;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    String path = null;
    // A mutable holder, because the anonymous action below can only read final locals but must see
    // the bundle chosen later.
    final Wrappers._T<ResourceBundle> rb = new Wrappers._T<ResourceBundle>(null);
    // A path with nothing after the first element skips the lookup entirely and always ends in
    // 404, with the whole tail shown in the message.
    if (StringUtils.isEmpty(requestUri.getTail(1))) {
      path = requestUri.getTail(0);
      rb.value = null;
    } else {
      // substring(1) drops the tail's first character before the lookup; a tail of "xa/b" would be
      // looked up as "a/b".
      path = requestUri.getTail(1).substring(1);
      rb.value = ResourceBundleManager.getInstance().getResourceBundle(path);
    }
    if (rb.value == null) {
      // could not find existing
      return ResponseFactory.getInstance().getNotFoundResponse("Resource bundle with path [" + path + "] is not found.");
    }
    ResponseAction action = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.setContentType(rb.value.getMimeType());
        CacheControlUtil.setHeaders(response, true);
        rb.value.writeTo(response.getOutputStream());
      }
    };
    return action;
  }
}
