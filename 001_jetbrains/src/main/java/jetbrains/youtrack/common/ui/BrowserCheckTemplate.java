/*
 * Renders a browser-compatibility block into a page. For clients without JavaScript it writes a
 * noscript heading, and otherwise an inline script that sets two redirect URLs on a client-side
 * checker and then runs it. A caller gets an instance from BrowserCheckBuilder.create() and passes
 * that builder to build(), which runs init. Rendering then goes through render, which delegates to
 * doRenderBrowserCheck. The template has no fields of its own, so its output varies only with
 * localized text and resolved URLs.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class BrowserCheckTemplate extends BaseTemplate {
  protected BrowserCheckTemplate() {
  }

  protected void init(BrowserCheckBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes directly into builderContext at its current indent level. The single increaseIndent is
   * matched by a decreaseIndent, so the caller's indentation is unchanged afterwards.
   */
  private final void doRenderBrowserCheck(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/BrowserCheckTemplate" + "." + "doRenderBrowserCheck" + " must not be null");
    }
    builderContext.appendIndent();
    builderContext.append("<noscript>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h3>");
    // The localized heading is HTML-escaped because it is placed inside element content.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.IncompatibleBrowser")));
    builderContext.append("</h3>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</noscript>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // Each URL is escaped as a JavaScript string literal between literal quotes. In the browser it
    // is then joined with ?returnTo= and the current window.location. Both assignments come before
    // check() is called, so both properties are already set when it runs.
    builderContext.append("Webr.util.CheckBrowser.ERROR_URL = \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("UnsupportedBrowser", "")));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.CHROME_FRAME_INSTALL_URL = \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("ChromeFrameInstall", "")));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.check();");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Rejects a null context at once, then gives the base class a wrapper that calls
   * doRenderBrowserCheck with whatever context the wrapper is handed.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/BrowserCheckTemplate" + "." + "render" + " must not be null");
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        BrowserCheckTemplate.this.doRenderBrowserCheck(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template back to this class and runs init. A builder made by another
   * template's create() fails the cast with ClassCastException.
   */
  public static BrowserCheckTemplate build(BaseTemplate.Builder builder) {
    BrowserCheckTemplate template = (BrowserCheckTemplate)builder.template;
    template.init((BrowserCheckBuilder)builder);
    return template;
  }



  /**
   * Both constructors are protected, so outside the package and subclasses, instances come from
   * create(). The builder has no setters because the markup takes no parameters.
   */
  public static class BrowserCheckBuilder extends BaseTemplate.Builder {
    protected BrowserCheckBuilder(BrowserCheckTemplate template) {
      super(template);
    }

    public static BrowserCheckBuilder create() {
      return new BrowserCheckBuilder(new BrowserCheckTemplate());
    }
  }
}
