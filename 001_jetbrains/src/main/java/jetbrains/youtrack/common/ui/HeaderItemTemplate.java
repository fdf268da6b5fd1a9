/*
 * Renders one top-menu button for a View. It writes an li whose link target and label come from
 * the view, and whose CSS classes show whether this is the active view and whether it is the last
 * button. Values are set through HeaderItemBuilder, and build() then runs init. render defers the
 * actual output to doRenderHeaderItem through a callback handed to the base class.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class HeaderItemTemplate extends BaseTemplate {
  /**
   * Must be set before rendering. doRenderHeaderItem calls getUrl and getName on it without a null
   * check, so a missing view throws NullPointerException.
   */
  private View view;
  private Entity folder;
  private String query;
  /**
   * Chooses between the pressed and the normal button class; exactly one of the two is written.
   */
  private boolean isActive;
  /**
   * When true, adds sb-border-right3 to the class list; otherwise an empty string is appended in
   * its place.
   */
  private boolean last;
  
  protected HeaderItemTemplate() {
  }
  
  protected void init(HeaderItemTemplate.HeaderItemBuilder builder) {
    super.init(builder);
  }
  
  private final void doRenderHeaderItem(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/common/ui/HeaderItemTemplate", "doRenderHeaderItem"));
    }
    builderContext.appendIndent();
    builderContext.append("<li class=\"sb-menu-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a class=\"");
        // Example: active and not last gives class="sb-top-btn-pressed  topmenu-btn
        // topmenu-fellow"; inactive and last gives class=" sb-top-btn topmenu-btn sb-border-right3
        // topmenu-fellow". The doubled or leading spaces come from the fixed separators.
        if (isActive) {
          builderContext.append("sb-top-btn-pressed");
        }
        
        builderContext.append(" ");
        if (!(isActive)) {
          builderContext.append("sb-top-btn");
        }
        builderContext.append(" topmenu-btn ");
        builderContext.append((last ? "sb-border-right3" : ""));
        builderContext.append(" topmenu-fellow\" href=\"");
      // Folder and query are handed to the view, which builds the link target from them.
      builderContext.append(view.getUrl(this.folder, this.query));
      builderContext.append("\">");
      builderContext.appendNewLine();
      // The label sits on its own, further indented line inside the anchor, and indentation is
      // restored before </a>.
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(view.getName()));
        builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  /**
   * Output goes to the context the base class passes into the callback; the outer callback is
   * forwarded to doRenderHeaderItem.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/common/ui/HeaderItemTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext_, IRenderable _ignore_) {
        doRenderHeaderItem(builderContext_, callback);
      }});
  }
  
  /**
   * Requires the builder from HeaderItemBuilder.create(); any other Builder type fails the cast
   * with ClassCastException.
   */
  public static HeaderItemTemplate build(BaseTemplate.Builder builder) {
    HeaderItemTemplate template = ((HeaderItemTemplate)builder.template);
    template.init(((HeaderItemTemplate.HeaderItemBuilder)builder));
    return template;
  }
  
  
  public static class HeaderItemBuilder extends BaseTemplate.Builder {

    protected HeaderItemBuilder(HeaderItemTemplate template) {
      super(template);
    }
    
    /**
     * Each setter writes straight into the wrapped template and returns the builder, so calls can
     * be chained in any order before build().
     */
    public HeaderItemTemplate.HeaderItemBuilder view(View view) {
      ((HeaderItemTemplate)this.template).view = view;
      return this;
    }
    public HeaderItemTemplate.HeaderItemBuilder folder(Entity folder) {
      ((HeaderItemTemplate)this.template).folder = folder;
      return this;
    }
    public HeaderItemTemplate.HeaderItemBuilder query(String query) {
      ((HeaderItemTemplate)this.template).query = query;
      return this;
    }
    public HeaderItemTemplate.HeaderItemBuilder isActive(boolean isActive) {
      ((HeaderItemTemplate)this.template).isActive = isActive;
      return this;
    }
    public HeaderItemTemplate.HeaderItemBuilder last(boolean last) {
      ((HeaderItemTemplate)this.template).last = last;
      return this;
    }

    /**
     * Creates a fresh template on each call. Unset fields keep Java defaults: null for view,
     * folder and query, and false for isActive and last.
     */
    public static HeaderItemTemplate.HeaderItemBuilder create() {
      return new HeaderItemTemplate.HeaderItemBuilder(new HeaderItemTemplate());
    }
  }
}
