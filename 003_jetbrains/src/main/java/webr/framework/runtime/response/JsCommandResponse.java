/*
 * Base for responses that write generated script text as UTF-8 text/xml with non-cacheable
 * headers. The text is built once, in a fresh TBuilderContext that skips script includes and
 * carries the current window id, and is then cached; prebuildContent forces this early. Subclasses
 * supply generateScript, and doGenerateScript lets a parent reuse a child's cached text.
 */
package webr.framework.runtime.response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.mps.webr.runtime.requestProcessor.MimeType;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public abstract class JsCommandResponse implements ResponseAction {
  private String myContentString = null;
  private TemplateComponent myTemplateComponent = null;

  protected JsCommandResponse() {
  }

  public void setTemplateComponent(TemplateComponent templateComponent) {
    myTemplateComponent = templateComponent;
  }

  public void doAction(HttpServletResponse response) throws IOException {
    byte[] bytes = generateContent();
    response.setContentType(MimeType.TEXT_XML.getPresentation());
    response.setCharacterEncoding("UTF-8");
    CacheControlUtil.setNonCacheableHeaders(response);
    response.getOutputStream().write(bytes);
  }

  protected byte[] generateContent() {
    // A second call reuses the cached string, so state changed after the first build does not
    // show.
    if (contentNotGenerated()) {
      TBuilderContext builderContext = new TBuilderContext();
      builderContext.setSkipScriptIncludes(true);
      builderContext.setWindowId(BaseApplication.getCurrentWindowId());
      doGenerateScript(builderContext);
      myContentString = builderContext.getText();
    }
    try {
      // Every Java platform is required to support UTF-8, so this catch is not expected to run.
      return myContentString.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public void prebuildContent() {
    generateContent();
  }

  public boolean contentNotGenerated() {
    return myContentString == null;
  }

  /**
   * JsCompositeCommandResponse calls this for each child. An unbuilt child pushes its template
   * component and generates into the parent's context; a built child appends its cached text
   * unchanged.
   */
  protected void doGenerateScript(TBuilderContext builderContext) {
    if (contentNotGenerated()) {
      builderContext.pushCurrentTemplateComponent(myTemplateComponent);
      generateScript(builderContext);
    } else {
      builderContext.append(myContentString);
    }
  }

  protected abstract void generateScript(TBuilderContext builderContext);

  public boolean isRequiresRebuildTemplateParameters() {
    return false;
  }
}
