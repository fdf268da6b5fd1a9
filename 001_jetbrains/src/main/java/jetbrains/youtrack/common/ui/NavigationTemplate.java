/*
 * Renders the search navigation bar as indented HTML: a west panel holding a folder selector, and
 * a center panel with a submit button, a suggest toggle, a reset control and the search field.
 * Callers get a builder from NavigationBuilder.create(), set folder and query on the template it
 * wraps, then pass the builder to build, which runs init and returns that same template. Rendering
 * hands the base template a callback, so the navigation markup is written only when the base
 * render invokes it. The folder and query fields are the only state, read when the nested
 * templates are built.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigationTemplate extends BaseTemplate {
  /**
   * Stays null unless the builder's folder method is called; passed unchanged to the folder
   * selector on each render.
   */
  private Entity folder;
  private String query;

  protected NavigationTemplate() {
  }

  protected void init(NavigationBuilder builder) {
    super.init(builder);
  }

  /**
   * Six increaseIndent calls are matched by six decreaseIndent calls, so the context ends at the
   * indentation level it started with; any added nesting must keep this balance.
   */
  private void doRenderNavigation(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor
  ) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"search-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"search-west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"panel\">");
    // A new folder selector template is built on every render from the current folder value.
    include(FolderSelectTemplate.build(
      FolderSelectTemplate.FolderSelectBuilder.create()
        .folder(folder)
        .classes("selectProject")
    ), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"search-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"search-btn-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button type=\"submit\" value=\"Search\" id=\"doSearchButton\" class=\"search-btn\"></button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"suggest-selector\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"suggest-in\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span id=\"resetSearch\" class=\"reset-search\">&times;</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"search-panel-input\">");
    // The query value, possibly null, is passed through to the search field as it stands.
    include(SearchFieldTemplate.build(
      SearchFieldTemplate.SearchFieldBuilder.create()
        .query(query)
    ), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The navigation markup is emitted through this callback rather than directly, so the base
    // render decides where it lands.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable _ignore_) {
        // The callback given to render is passed on as the inheritor argument.
        doRenderNavigation(builderContext, callback);
      }
    });
  }

  public static NavigationTemplate build(BaseTemplate.Builder builder) {
    // The builder must wrap a NavigationTemplate, otherwise this cast throws ClassCastException.
    NavigationTemplate template = (NavigationTemplate) builder.template;
    template.init((NavigationBuilder) builder);
    return template;
  }

  public static class NavigationBuilder extends BaseTemplate.Builder {
    /**
     * Protected, so create is the usual way to obtain a builder with a fresh template.
     */
    protected NavigationBuilder(NavigationTemplate template) {
      super(template);
    }

    /**
     * Writes straight into the wrapped template and returns this for chaining; calling it after
     * build still changes that same template.
     */
    public NavigationBuilder folder(Entity value) {
      ((NavigationTemplate) template).folder = value;
      return this;
    }

    public NavigationBuilder query(String value) {
      ((NavigationTemplate) template).query = value;
      return this;
    }

    public static NavigationBuilder create() {
      return new NavigationBuilder(new NavigationTemplate());
    }
  }
}
