/*
 * Renders the header's Issues entry: a single li holding a link labelled with the localized
 * "Header.Issues" text. The link target comes from SpecialFolders.getUrl for the stored folder and
 * query. Callers set both through HeaderIssuesBuilder, pass the builder to build(), then call
 * render. The markup itself is written by doRenderHeaderIssues when the base class invokes the
 * callback that render supplies.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class HeaderIssuesTemplate extends BaseTemplate {
  /**
   * Folder entity that is passed, together with query, to SpecialFolders.getUrl. Both fields stay
   * null unless they are set on the builder.
   */
  private Entity folder;
  private String query;
  
  protected HeaderIssuesTemplate() {
  }
  
  /**
   * Only forwards to the base init; it is called from build().
   */
  protected void init(HeaderIssuesTemplate.HeaderIssuesBuilder builder) {
    super.init(builder);
  }
  
  /**
   * Emits an li with the anchor on its own line. Indentation is raised for the anchor and restored
   * before the closing tag.
   */
  private final void doRenderHeaderIssues(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/common/ui/HeaderIssuesTemplate", "doRenderHeaderIssues"));
    }
    builderContext.appendIndent();
    builderContext.append("<li class=\"sb-menu-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a class=\"sb-top-btn sb-issues-btn topmenu-btn sb-border-left3 sb-btn-divide\" href=\"");
      // The href is whatever SpecialFolders.getUrl builds from the current folder and query, so
      // changing either field changes where the button leads.
      builderContext.append(SpecialFolders.getUrl(this.folder, this.query));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  /**
   * Output goes to the context the base class passes into the callback; the outer callback is
   * forwarded unchanged to doRenderHeaderIssues.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/common/ui/HeaderIssuesTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext_, IRenderable _ignore_) {
        doRenderHeaderIssues(builderContext_, callback);
      }});
  }
  
  /**
   * Requires the builder from HeaderIssuesBuilder.create(); a different Builder type fails the
   * cast.
   */
  public static HeaderIssuesTemplate build(BaseTemplate.Builder builder) {
    HeaderIssuesTemplate template = ((HeaderIssuesTemplate)builder.template);
    template.init(((HeaderIssuesTemplate.HeaderIssuesBuilder)builder));
    return template;
  }
  
  
  public static class HeaderIssuesBuilder extends BaseTemplate.Builder {

    protected HeaderIssuesBuilder(HeaderIssuesTemplate template) {
      super(template);
    }
    
    /**
     * Writes directly to the wrapped template and returns the builder so calls can be chained.
     */
    public HeaderIssuesTemplate.HeaderIssuesBuilder folder(Entity folder) {
      ((HeaderIssuesTemplate)this.template).folder = folder;
      return this;
    }
    public HeaderIssuesTemplate.HeaderIssuesBuilder query(String query) {
      ((HeaderIssuesTemplate)this.template).query = query;
      return this;
    }

    /**
     * Creates a new template on each call, so separate builders never share folder or query.
     */
    public static HeaderIssuesTemplate.HeaderIssuesBuilder create() {
      return new HeaderIssuesTemplate.HeaderIssuesBuilder(new HeaderIssuesTemplate());
    }
  }
}
