/*
 * Renders the page header's help drop-down: a div holding a button and a list of links, followed
 * by a script that turns the button into a menu. A caller gets a builder from
 * HeaderHelpBuilder.create(), may set an extra item, then passes it to build(), which casts back
 * to this class and runs init. render gives the base class a callback that calls
 * doRenderHeaderHelp, so the markup is written only when the base class invokes that callback.
 * Link labels come from the "localizer" bean, fetched through ServiceLocator on each use.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class HeaderHelpTemplate extends BaseTemplate {
  /**
   * Optional nested template shown as the first list entry. It is set only through
   * HeaderHelpBuilder.additionalHelpItem, and when it is left null no extra li is written.
   */
  private BaseTemplate additionalHelpItem;
  
  protected HeaderHelpTemplate() {
  }
  
  /**
   * Only forwards to the base init; build() calls it after the builder has filled the fields.
   */
  protected void init(HeaderHelpTemplate.HeaderHelpBuilder builder) {
    super.init(builder);
  }
  
  /**
   * Writes the whole widget into builderContext. Each increaseIndent is paired with a
   * decreaseIndent, so output after this template keeps its indentation level.
   */
  private final void doRenderHeaderHelp(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/common/ui/HeaderHelpTemplate", "doRenderHeaderHelp"));
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-menu-help\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      // The id helpMenu must match the "#helpMenu" selector in the script below; renaming one
      // without the other leaves the button without its menu behaviour.
      builderContext.append("<a class=\"jt-menu-button\" id=\"helpMenu\" href=\"javascript:void(0)\"><span class=\"sb-menu-help-in\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderHelp.question_mark", builderContext, new Object[]{});
      builderContext.append("</span><span class=\"jt-menu-btn-arrow\"></span></a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
        // List items are appended without appendIndent or appendNewLine, so the whole ul comes out
        // on a single line.
        if (additionalHelpItem != null) {
          builderContext.append("<li>");
            // include renders the nested template into the same builderContext, wrapped in its own
            // li.
            include(this.additionalHelpItem, builderContext);
          builderContext.append("</li>");
        }
        builderContext.append("<li><a target=\"_blank\" href=\"");
        // The link target is built from the "WikiHelpWrapper" template with an empty second
        // argument and no query parameters. Like every other href and label in this list, it goes
        // through HtmlStringUtil.html before it is appended.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "", new QueryParameter[]{})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Wiki_help")));
        builderContext.append("</a></li><li><a target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html(YouTrackInit.FAQ_URL));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.FAQ")));
        // The separator item splits the wiki help and FAQ links from the online help and demos
        // links.
        builderContext.append("</a></li><li class=\"jt-menu-separator\"></li><li><a target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Online_help")));
        builderContext.append("</a></li><li><a target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html("http://tv.vendor.example/channel/youtrack"));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Online_demos")));
        builderContext.append("</a></li>");
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The script comes after the div closes, and the $(function ...) wrapper delays creating the
    // menu until the document is ready, so #helpMenu exists by then.
    builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      builderContext.append("$(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("new Webr.component.Menu(\"#helpMenu\", true);");
          builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
      builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Output goes to whatever context the base class passes into the callback; the outer callback is
   * captured and forwarded to doRenderHeaderHelp.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/common/ui/HeaderHelpTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext_, IRenderable _ignore_) {
        doRenderHeaderHelp(builderContext_, callback);
      }});
  }
  
  /**
   * Expects the builder made by HeaderHelpBuilder.create(); any other Builder type fails the cast
   * with ClassCastException.
   */
  public static HeaderHelpTemplate build(BaseTemplate.Builder builder) {
    HeaderHelpTemplate template = ((HeaderHelpTemplate)builder.template);
    template.init(((HeaderHelpTemplate.HeaderHelpBuilder)builder));
    return template;
  }
  
  
  public static class HeaderHelpBuilder extends BaseTemplate.Builder {

    protected HeaderHelpBuilder(HeaderHelpTemplate template) {
      super(template);
    }
    
    /**
     * Writes straight into the wrapped template and returns the builder so calls can be chained.
     */
    public HeaderHelpTemplate.HeaderHelpBuilder additionalHelpItem(BaseTemplate additionalHelpItem) {
      ((HeaderHelpTemplate)this.template).additionalHelpItem = additionalHelpItem;
      return this;
    }

    /**
     * Each call creates a fresh template, so separate builders never share field values.
     */
    public static HeaderHelpTemplate.HeaderHelpBuilder create() {
      return new HeaderHelpTemplate.HeaderHelpBuilder(new HeaderHelpTemplate());
    }
  }
}
