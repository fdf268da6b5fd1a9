/*
 * Writes the full HTML document around a page, top to bottom in one pass: the head with its meta,
 * title, favicon and script links, then the body with an optional class and an optional signed-in
 * block, the nested page in a div, and the closing scripts. Subclasses only pass a layout name,
 * and the four-argument constructor decides whether the signed-in block is rendered. Child
 * components are registered with this layout before they are built, and two builder placeholders
 * mark where script links and ready-handler code are later inserted.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.charisma.plugins.Headers;
import jetbrains.charisma.smartui.layout.JetBrainsRingHeader_HtmlTemplateComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.MimeType;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The HTML page around a root template: head with the title the page filled in ("title") and the
 * page's scripts, body with the CSS class "bodyClass" (or "bodyClassName"), the page itself inside
 * a div of class "rootClass", then the window's event handler URL (Webr.Event.handlerUrl) and the
 * scripts the templates put into __JAVASCRIPT_CONTENT__. The layouts of signed-in pages start the
 * body as LayoutTemplate does for the agile and report pages: the browser check, the page headers
 * (the banner) and the sign-in server's header stripe.
 */
public abstract class PageLayoutComponent extends LayoutComponent {
  /**
   * Fixed at construction; true puts the browser checker, the header content and the header stripe
   * at the top of the body.
   */
  private final boolean signedInPage;

  protected PageLayoutComponent(String layoutName, TemplateActionController actionController, Map<String, Object> templateParameters) {
    // Layouts that use this constructor get no signed-in block.
    this(layoutName, actionController, templateParameters, false);
  }

  protected PageLayoutComponent(String layoutName, TemplateActionController actionController, Map<String, Object> templateParameters, boolean signedInPage) {
    super(layoutName, actionController, templateParameters);
    this.signedInPage = signedInPage;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    // Each increaseIndent has a matching decreaseIndent, so the indentation returns to its level
    // before the closing tag.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Declares UTF-8 inside the document itself, next to whatever the response headers say.
    builderContext.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<title>");
    // the page puts the title in already escaped
    builderContext.append(rootMap.get("title"));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link rel=\"shortcut icon\" href=\"");
    // The favicon URI is resolved from the classpath and escaped because it goes inside an
    // attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/favicon.ico")));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // Order matters: the initial script dependencies, then the bundle link, then the
    // __JAVASCRIPT__ placeholder, so scripts inserted there come after the framework's own.
    LinkUtil.addInitialScriptDependencies(builderContext);
    // bundled scripts are linked in their own block
    LinkUtil.insertLinkToBundle(MimeType.TEXT_JAVASCRIPT.getPresentation());
    builderContext.addContentPlaceholder("__JAVASCRIPT__");
    builderContext.decreaseIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    // bodyClass wins over bodyClassName, and when both are null the body tag gets no class
    // attribute. A root map entry bodyClass = "issues" gives <body class="issues">.
    Object bodyClass = rootMap.get("bodyClass") != null ? rootMap.get("bodyClass") : rootMap.get("bodyClassName");
    builderContext.append("<body");
    if (bodyClass != null) {
      builderContext.append(" class=\"");
      builderContext.append(HtmlStringUtil.html(String.valueOf(bodyClass)));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (signedInPage) {
      // The order is fixed: the browser check, then the headers bean's content appended without
      // escaping, then the header stripe component.
      buildChild(new BrowserChecker_HtmlTemplateComponent(this, "BrowserChecker"), builderContext);
      builderContext.appendIndent();
      builderContext.append(((Headers) ServiceLocator.getBean("headers")).getContent());
      builderContext.appendNewLine();
      buildChild(new JetBrainsRingHeader_HtmlTemplateComponent(this, "JetBrainsRingHeader"), builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The wrapping div is always written; only its class attribute depends on rootClass.
    if (rootMap.get("rootClass") != null) {
      builderContext.append(" class=\"");
      builderContext.append(HtmlStringUtil.html(String.valueOf(rootMap.get("rootClass"))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // the page is a child of the layout, so events and refreshes reach it
    buildChild(getNestedTemplateComponent(), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    HtmlComponentUtil.addTemplatePaths(builderContext);
    // after the framework's scripts and before the pages' ready handlers: the page's scripts send
    // their events to the handler URL, which carries this window's id
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.rootUrl = \"");
    // Both URLs go through the JavaScript string-literal escaper because they sit inside
    // double-quoted JavaScript strings.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.handlerUrl = \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHandlerUrl(builderContext)));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    // The ready-handler block is written with the defer marker, and its body is the
    // __JAVASCRIPT_CONTENT__ placeholder, so all the collected snippets run inside one
    // document-ready callback.
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.addContentPlaceholder("__JAVASCRIPT_CONTENT__");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  /**
   * Registers the child under its template name, then builds it into the same builder context, so
   * its output lands at the current position.
   */
  private void buildChild(TemplateComponent child, TBuilderContext builderContext) {
    addChildTemplateComponent(child.getTemplateName(), child);
    TemplateComponent.buildTemplateComponent(child, builderContext);
  }
}
