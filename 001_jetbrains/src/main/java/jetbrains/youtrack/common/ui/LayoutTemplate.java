/*
 * Renders the complete HTML page around a page's own content. The head gets the title, CSS and
 * script includes, icons and a heartbeat script; the body gets a header, the content and a footer.
 * A caller gets a LayoutBuilder from create(), sets fields through its chained setters, which
 * write straight into the template, and then calls build. build runs init and returns the same
 * template. render wraps doRenderLayout so that the callback given to render becomes the inner
 * content placed between header and footer. When redirectTo is set, only that template is rendered
 * and no page shell is written.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.plugins.Headers;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class LayoutTemplate extends BaseTemplate {

  private String title;
  /**
   * Forwarded to the header include together with folder, query and additionalMenuItem. Nothing
   * else in the shown rendering reads it.
   */
  private View currentView;
  private BaseTemplate additionalMenuItem;
  private BaseTemplate additionalUserHeaderItem;
  private BaseTemplate additionalHelpItem;
  /**
   * Protected, so subclasses can reach it. During rendering it is only passed on to the header
   * include.
   */
  protected Entity folder;
  protected String query;
  /**
   * When non-null it replaces the whole page: doRenderLayout includes it and writes no doctype,
   * head or body.
   */
  private BaseTemplate redirectTo;
  /**
   * Appended unescaped as the last token of the body class attribute. Null becomes an empty
   * string.
   */
  private String bodyCss;

  protected LayoutTemplate() {
  }

  /**
   * Called by build only after the builder setters have filled the fields, so init sees the final
   * values.
   */
  protected void init(LayoutBuilder builder) {
    super.init(builder);
  }

  //start of render section

  private final void doRenderLayout(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // Checked before any output, so a redirecting layout emits nothing of its own, not even the
    // doctype.
    if(redirectTo != null) {
      BaseTemplate.include(redirectTo, builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<!DOCTYPE html>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<html>");
      builderContext.appendNewLine();
      // Every increaseIndent in this branch has a matching decreaseIndent before the closing tags:
      // html, head, the script body, body and the container div. Adding or removing one without
      // its partner shifts the indentation of everything after it.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<head>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<title>");
      // The title is HTML-escaped before it goes between the title tags.
      builderContext.append(HtmlStringUtil.html(this.title));
      builderContext.append("</title>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\"/>");
      builderContext.appendNewLine();
      // The CSS include receives this template itself. The script include on the next line
      // receives the runtime class name, so a subclass passes its own name and not
      // LayoutTemplate's.
      BaseTemplate.include(LayoutCssTemplate.build(LayoutCssTemplate.LayoutCssBuilder.create().currentTemplate(this)), builderContext);
      BaseTemplate.include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
      builderContext.appendIndent();
      builderContext.append("<link rel=\"shortcut icon\" type=\"image/x-icon\" href=\"");
      // Each icon URL is resolved from a classpath resource and HTML-escaped because it sits
      // inside a double-quoted href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/favicon.ico", true)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link rel=\"icon\" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/youtrack32.png", true)));
      builderContext.append("\" sizes=\"32x32\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link rel=\"icon\" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/youtrack48.png", true)));
      builderContext.append("\" sizes=\"48x48\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link rel=\"icon\" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/youtrack96.png", true)));
      builderContext.append("\" sizes=\"96x96\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link rel=\"icon\" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/youtrack128.png", true)));
      builderContext.append("\" sizes=\"128x128\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<link rel=\"icon\" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/youtrack512.png", true)));
      builderContext.append("\" sizes=\"512x512\"/>");
      builderContext.appendNewLine();
      // The apple-touch icons are written only for a mobile browser or a Macintosh OS. Any other
      // desktop client gets only the favicon and the sized PNG icons above.
      if(UserAgentUtil.isMobileBrowser() || UserAgentUtil.getUserOS() == UserOS.MACINTOSH) {
        builderContext.appendIndent();
        builderContext.append("<link rel=\"apple-touch-icon\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/apple-touch-icon.png", true)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link rel=\"apple-touch-icon-precomposed\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/apple-touch-icon-precomposed.png", true)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link rel=\"apple-touch-icon-precomposed\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/apple-touch-icon-72x72-precomposed.png", true)));
        builderContext.append("\" sizes=\"72x72\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link rel=\"apple-touch-icon-precomposed\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/apple-touch-icon-114x114-precomposed.png", true)));
        builderContext.append("\" sizes=\"114x114\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link rel=\"apple-touch-icon-precomposed\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/apple-touch-icon-144x144-precomposed.png", true)));
        builderContext.append("\" sizes=\"144x144\"/>");
        builderContext.appendNewLine();
      }
      // Emits the Ring stylesheet and script in the head. RingHeaderTemplate, included later in
      // the body, checks the same showRingStripe flag, so the header div and its sources are
      // switched on or off together.
      BaseTemplate.include(RingSourceTemplate.build(RingSourceTemplate.RingSourceBuilder.create()), builderContext);
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      builderContext.append("var heartbeatURL = \"");
      // The events action URL is built with no query parameters and passed through
      // JsStringUtil.stringLiteral before it is placed between the double quotes of the JavaScript
      // variable.
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getActionUrl("_events", new QueryParameter[0])));
      builderContext.append("\";");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("window.setInterval(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("jQuery.get(heartbeatURL);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // The interval is in milliseconds: 40 * 1000 = 40000, so the page issues a GET to
      // heartbeatURL every 40 seconds for as long as it stays open.
      builderContext.append("}, 40 * 1000);");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</head>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The class list is "agile", the OS value's toString lowercased, the browser-specific class,
      // "agile-mobile" only on mobile browsers, and bodyCss. The parts are separated by single
      // spaces. An empty part leaves doubled spaces, for example on a desktop browser with null
      // bodyCss.
      builderContext.append("<body class=\"agile ");
      builderContext.append(UserAgentUtil.getUserOS().toString().toLowerCase());
      builderContext.append(" ");
      builderContext.append(UserAgentUtil.getBrowserSpecificCssClass());
      builderContext.append(" ");
      builderContext.append(UserAgentUtil.isMobileBrowser() ? "agile-mobile" : "");
      builderContext.append(" ");
      builderContext.append(bodyCss != null ? bodyCss : "");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The shared headers bean's content is appended as-is, without HTML escaping, so it is
      // emitted as markup.
      builderContext.append(((Headers) ServiceLocator.getBean("headers")).getContent());
      builderContext.appendNewLine();
      BaseTemplate.include(RingHeaderTemplate.build(RingHeaderTemplate.RingHeaderBuilder.create()), builderContext);
      builderContext.appendIndent();
      builderContext.append("<div class=\"container container_width_max container_padding\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The page init (the browser check) is included before the header, so whatever it emits
      // precedes the header, the inheritor and the footer inside the container.
      BaseTemplate.include(BrowserCheckTemplate.build(BrowserCheckTemplate.BrowserCheckBuilder.create()), builderContext);
      // Only folder, query, currentView and additionalMenuItem are passed to the header. The
      // remaining builder fields are not used by this rendering.
      BaseTemplate.include(HeaderNewTemplate.build(HeaderNewTemplate.HeaderNewBuilder.create().folder(folder).query(query).currentView(currentView).additionalMenuItem(additionalMenuItem)), builderContext);
      //start of inner region
      BaseTemplate.include(inheritor, builderContext);
      //end of inner region
      BaseTemplate.include(FooterTemplate.build(FooterTemplate.FooterBuilder.create()), builderContext);
      // These three decreases undo the container, body and html increases in reverse order, before
      // each closing tag is written.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</body>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</html>");
      builderContext.appendNewLine();
    }
  }


  @Override()
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // BaseTemplate.render receives a wrapper renderable. Its own second argument is ignored, and
    // it calls doRenderLayout with the callback given here, so that callback becomes the inner
    // region.
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable unused) {
        doRenderLayout(builderContext, callback);
      }
    });
  }

  //end of render section

  public static LayoutTemplate build(Builder builder) {
    // Requires a builder made by LayoutBuilder.create(). Any other builder fails one of these
    // casts with ClassCastException. No copy is made: the builder's template object is initialised
    // and returned.
    final LayoutTemplate template = (LayoutTemplate) builder.template;
    LayoutBuilder derivedBuilder = (LayoutBuilder) builder;
    template.init(derivedBuilder);
    return template;
  }

  /**
   * Each setter casts the shared template and assigns one field, then returns the builder for
   * chaining. A setter called twice keeps the last value.
   */
  public static class LayoutBuilder extends Builder {

    protected LayoutBuilder(LayoutTemplate template) {
      super(template);
    }

    public LayoutBuilder title(String value) {
      ((LayoutTemplate) this.template).title = value;
      return this;
    }

    public LayoutBuilder currentView(View value) {
      ((LayoutTemplate) this.template).currentView = value;
      return this;
    }

    public LayoutBuilder additionalMenuItem(BaseTemplate value) {
      ((LayoutTemplate) this.template).additionalMenuItem = value;
      return this;
    }

    public LayoutBuilder additionalUserHeaderItem(BaseTemplate value) {
      ((LayoutTemplate) this.template).additionalUserHeaderItem = value;
      return this;
    }

    public LayoutBuilder additionalHelpItem(BaseTemplate value) {
      ((LayoutTemplate) this.template).additionalHelpItem = value;
      return this;
    }

    public LayoutBuilder folder(Entity value) {
      ((LayoutTemplate) this.template).folder = value;
      return this;
    }

    public LayoutBuilder query(String value) {
      ((LayoutTemplate) this.template).query = value;
      return this;
    }

    public LayoutBuilder redirectTo(BaseTemplate value) {
      ((LayoutTemplate) this.template).redirectTo = value;
      return this;
    }

    public LayoutBuilder bodyCss(String value) {
      ((LayoutTemplate) this.template).bodyCss = value;
      return this;
    }

    /**
     * Creates the template and the builder together. All later setter calls write into this one
     * instance.
     */
    public static LayoutBuilder create() {
      return new LayoutBuilder(new LayoutTemplate());
    }
  }

}
