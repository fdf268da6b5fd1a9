/*
 * Renders a dialog panel that holds a tools bar with focus and close links, a localized title, an
 * embedded plugin object that plays a demo file, and an empty footer panel. renderTemplate writes
 * the markup through the text builder. showDemo drives the dialog from the server: it stores a
 * file name in the template parameters, queues refresh and load responses, then queues script that
 * makes the client widget visible. getDemoUrl links the two by turning the stored name into a
 * classpath resource URI, and rendering reads it twice. Each opening tag raises the indent level
 * and each closing tag lowers it first, so these pairs must stay balanced when the markup is
 * edited.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Demo_HtmlTemplateComponent extends TemplateComponent {
  public Demo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_p, String templateFileName_p, Map<String, Object> templateParameters_p) {
    super(null, parentTemplateComponent_p, templateFileName_p, templateParameters_p);
  }
  public Demo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_p, String templateFileName_p) {
    super(null, parentTemplateComponent_p, templateFileName_p);
  }
  public Demo_HtmlTemplateComponent(TemplateActionController actionController_p, String templateFileName_p, Map<String, Object> templateParameters_p) {
    super(actionController_p, null, templateFileName_p, templateParameters_p);
  }
  public Demo_HtmlTemplateComponent(TemplateActionController actionController_p, TemplateComponent parentTemplateComponent_p, String templateFileName_p, Map<String, Object> templateParameters_p) {
    super(actionController_p, parentTemplateComponent_p, templateFileName_p, templateParameters_p);
  }
  /**
   * The last two constructors fix the template name to "Demo". The others take the file name from
   * the caller, and those without a controller or parent pass null in its place.
   */
  public Demo_HtmlTemplateComponent(Map<String, Object> templateParameters_p) {
    super(null, null, "Demo", templateParameters_p);
  }
  public Demo_HtmlTemplateComponent() {
    super(null, null, "Demo");
  }
  @Override
  protected void renderTemplate(Map<String, Object> arguments, TBuilderContext __p__) {
    // The element id is looked up as the "id" parameter, with this component's labeled name for
    // demoDlg as the second argument. It is set as the refresh element id before tryRenderHidden
    // is tried, so the id is in place whether the hidden path returns early or not.
    String id = ParameterUtil.getParameterString("id", __p__.getCurrentTemplateComponent().getFullLabeledInputName("demoDlg"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, the whole dialog markup below is
    // skipped.
    if (this.tryRenderHidden(arguments, __p__, id)) {
      return;
    }
    // <div cn="demoDlg" id="demoDlg" class="jt-panel demo-dialog jt-dialog" 
    __p__.appendIndent();
    __p__.append("<div");
    __p__.append(" cn=\"");
    __p__.append(__p__.getCurrentTemplateComponent().getRefPath("demoDlg"));
    __p__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__p__);
    __p__.append(" id=\"");
    // The id attribute is checked under the "id" key against the same labeled demoDlg name used
    // above, then HTML-escaped because it sits inside attribute quotes.
    __p__.append(HtmlStringUtil.html(__p__.checkId("id", __p__.getCurrentTemplateComponent().getFullLabeledInputName("demoDlg"))));
    __p__.append("\"");
    __p__.append(" class=\"jt-panel demo-dialog jt-dialog\"");
    __p__.append(">");
    __p__.appendNewLine();
    __p__.increaseIndent();
    {
      // <div class="jt-tools" 
      // here get focus link and close tool 
      __p__.appendIndent();
      __p__.append("<div class=\"jt-tools\">");
      __p__.appendNewLine();
      __p__.increaseIndent();
      // <a cn="getFocus" id="getFocus" class="jt-dialod-focus" href="javascript:void(0)" 
      __p__.appendIndent();
      // The focus and close anchors follow the same cn and id pattern as the outer div, each under
      // its own label. Their script-only hrefs keep a click from navigating the page.
      __p__.append("<a");
      __p__.append(" cn=\"");
      __p__.append(__p__.getCurrentTemplateComponent().getRefPath("getFocus"));
      __p__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__p__);
      __p__.append(" id=\"");
      __p__.append(HtmlStringUtil.html(__p__.checkId("id", __p__.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
      __p__.append("\"");
      __p__.append(" class=\"jt-dialod-focus\"");
      __p__.append(" href=\"javascript:void(0)\"");
      __p__.append("></a>");
      __p__.appendNewLine();
      // <a cn="close" id="close" class="jt-dialog-close" href="javascript:void(0)" 
      __p__.appendIndent();
      __p__.append("<a");
      __p__.append(" cn=\"");
      __p__.append(__p__.getCurrentTemplateComponent().getRefPath("close"));
      __p__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__p__);
      __p__.append(" id=\"");
      __p__.append(HtmlStringUtil.html(__p__.checkId("id", __p__.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
      __p__.append("\"");
      __p__.append(" class=\"jt-dialog-close\"");
      __p__.append(" href=\"javascript:void(0)\"");
      // The close anchor holds a non-breaking space so it is not empty, while the focus anchor is
      // left empty.
      __p__.append(">&nbsp;</a>");
      __p__.appendNewLine();
      __p__.decreaseIndent();
      __p__.appendIndent();
      __p__.append("</div>");
      __p__.appendNewLine();
    }
    // <div class="jt-panel-title" 
    // here title 
    __p__.appendIndent();
    // No newline follows the opening tag: the localizer writes the title straight into the
    // builder, and the closing tag follows on the same line.
    __p__.append("<div class=\"jt-panel-title\">");
    {
      // The localizer bean is fetched from the service locator on every render and is passed an
      // empty argument array.
      Localizer l = (Localizer) ServiceLocator.getBean("localizer");
      l.localizedMsgForTemplateContent("Demo.Live_Demo", __p__, new Object[0]);
    }
    __p__.append("</div>");
    __p__.appendNewLine();
    // <div class="jt-bl-wrapper" 
    // here demo 
    __p__.appendIndent();
    __p__.append("<div class=\"jt-bl-wrapper\">");
    __p__.appendNewLine();
    __p__.increaseIndent();
    {
      // <div class="jt-bl-center" style="width: 100%" 
      __p__.appendIndent();
      __p__.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
      __p__.appendNewLine();
      __p__.increaseIndent();
      // <object id="csSWF" classid="clsid:d27cdb6e-ae6d-11cf-96b8-444553540000" codebase="http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version==8" width="1024" height="786" 
      __p__.appendIndent();
      __p__.append("<object id=\"");
      // The plugin object's id goes through checkId with only the literal name, unlike the labeled
      // ids above, which pass a key and a full labeled name.
      __p__.append(HtmlStringUtil.html(__p__.checkId("csSWF")));
      __p__.append("\" classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version==8\" width=\"1024\" height=\"786\"");
      __p__.append(">");
      __p__.appendNewLine();
      __p__.increaseIndent();
      // <param name="src" value="{demoUrl}" 
      __p__.appendIndent();
      __p__.append("<param name=\"src\" value=\"");
      // The cast requires the current template component to be a Demo_HtmlTemplateComponent,
      // otherwise a ClassCastException is thrown. The URL is escaped because it lands inside an
      // attribute value.
      __p__.append(HtmlStringUtil.html(((Demo_HtmlTemplateComponent)__p__.getCurrentTemplateComponent()).getDemoUrl()));
      __p__.append("\"");
      __p__.append("/>");
      __p__.appendNewLine();
      // <param name="bgcolor" value="ffffff" 
      __p__.appendIndent();
      __p__.append("<param name=\"bgcolor\" value=\"ffffff\"");
      __p__.append("/>");
      __p__.appendNewLine();
      // <param name="quality" value="best" 
      __p__.appendIndent();
      __p__.append("<param name=\"quality\" value=\"best\"");
      __p__.append("/>");
      __p__.appendNewLine();
      // <param name="allowScriptAccess" value="always" 
      __p__.appendIndent();
      __p__.append("<param name=\"allowScriptAccess\" value=\"always\"");
      __p__.append("/>");
      __p__.appendNewLine();
      // <param name="loop" value="0" 
      __p__.appendIndent();
      __p__.append("<param name=\"loop\" value=\"0\"");
      __p__.append("/>");
      __p__.appendNewLine();
      // <embed name="csSWF" src="{demoUrl}" width="1024" height="786" bgcolor="FFFFFF" loop="0" quality="best" allowScriptAccess="always" pluginspage="http://www.adobe.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash" menu="false" 
      __p__.appendIndent();
      __p__.append("<embed name=\"csSWF\" src=\"");
      // The embed repeats the same escaped demo URL and the same sizes as the object's params, so
      // both tags point at one file.
      __p__.append(HtmlStringUtil.html(((Demo_HtmlTemplateComponent)__p__.getCurrentTemplateComponent()).getDemoUrl()));
      __p__.append("\" width=\"1024\" height=\"786\" bgcolor=\"FFFFFF\" loop=\"0\" quality=\"best\" allowScriptAccess=\"always\" pluginspage=\"http://www.adobe.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash\" menu=\"false\"");
      __p__.append("/>");
      __p__.appendNewLine();
      __p__.decreaseIndent();
      __p__.appendIndent();
      __p__.append("</object>");
      __p__.appendNewLine();
      __p__.decreaseIndent();
      __p__.appendIndent();
      __p__.append("</div>");
      __p__.appendNewLine();
    }
    __p__.decreaseIndent();
    __p__.appendIndent();
    __p__.append("</div>");
    __p__.appendNewLine();
    {
      // <div class="jt-bl-south" style="text-align: right" 
      __p__.appendIndent();
      __p__.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      __p__.appendNewLine();
      __p__.increaseIndent();
      {
        // <div class="jt-panel" 
        __p__.appendIndent();
        __p__.append("<div");
        __p__.append(" class=\"jt-panel\"");
        __p__.append(">");
        __p__.appendNewLine();
        __p__.increaseIndent();
        {
          // <div class="jt-panel-content" 
          __p__.appendIndent();
          __p__.append("<div class=\"jt-panel-content\">");
          __p__.appendNewLine();
          __p__.increaseIndent();
          {
            // The content div stays empty. The indent raised just above is lowered at once, so the
            // closing tag lines up with its opening tag.
            __p__.decreaseIndent();
          }
          __p__.appendIndent();
          __p__.append("</div>");
          __p__.appendNewLine();
        }
        __p__.decreaseIndent();
        __p__.appendIndent();
        __p__.append("</div>");
        __p__.appendNewLine();
      }
      __p__.decreaseIndent();
      __p__.appendIndent();
      __p__.append("</div>");
      __p__.appendNewLine();
    }
    // Closes the outer demoDlg div and undoes the indent raised right after its opening tag.
    __p__.decreaseIndent();
    __p__.appendIndent();
    __p__.append("</div>");
    __p__.appendNewLine();
  }
  /**
   * The order matters: the name goes into the template parameters first, so that a render
   * triggered by the queued refresh sees it through getDemoUrl. The refresh and load responses
   * come next, then the script. anchor is final so the anonymous builder below can capture it. For
   * example, showDemo("a.swf", "link") points the object at the URI for "/demo/a.swf", then calls
   * setVisible(true, "link") on the client widget.
   */
  public void showDemo(String name, final String anchor) {
    this.getTemplateParameters().put("name", name);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The script text is built in a separate builder through ContentBuilder.toString and is queued
    // as an eval response after the refresh and load responses.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __p__) {
        {
          __p__.appendIndent();
          __p__.appendIndent();
          __p__.append("cr.findGlobal(\"");
          // Both the demoDlg child's widget id and the anchor go through
          // JsStringUtil.stringLiteral before being placed inside the double-quoted string
          // arguments of the emitted call.
          __p__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__p__.getCurrentTemplateComponent(), "demoDlg"))));
          __p__.append("\", []).setVisible(true, \"");
          __p__.append(JsStringUtil.stringLiteral(anchor));
          __p__.append("\");");
          __p__.appendNewLine();
          __p__.appendNewLine();
        }
      }
    }, false, this)));
  }
  /**
   * Appends the stored name to "/demo/" and resolves the result as a classpath resource. If no
   * name has been put into the parameters yet, string concatenation yields "/demo/null".
   */
  public String getDemoUrl() {
    return UrlUtil.getClasspathResourceUri("/demo/" + (String)this.getTemplateParameters().get("name"), false);
  }
}
