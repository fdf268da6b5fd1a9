/*
 * Emits a row-handle cell that spans two rows and always carries the sb-draggable class. Its inner
 * div is written only when draggable is true. A caller sets the flag on RowHandleBuilder, passes
 * the builder to build(), and renders the result. render routes the base class through
 * doRenderRowHandle.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RowHandleTemplate extends BaseTemplate {
  /**
   * Defaults to false, so without draggable(true) the cell is empty.
   */
  private boolean draggable;

  protected RowHandleTemplate() {
  }

  protected void init(RowHandleBuilder builder) {
    super.init(builder);
  }

  private final void doRenderRowHandle(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/RowHandleTemplate", "doRenderRowHandle"));
    }
    builderContext.appendIndent();
    // The class and the rowspan are written whatever the flag says. Only the inner div depends on
    // draggable.
    builderContext.append("<td class=\"sb-row-handle sb-draggable\" rowspan=\"2\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When the flag is false the cell has nothing between its tags, yet the indent increase and
    // decrease around this check still pair up, so the indent level is restored.
    if (draggable) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-row-handle-in\">&nbsp;</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/RowHandleTemplate", "render"));
    }
    // The caller's callback reaches doRenderRowHandle as the inheritor. The base class's second
    // argument is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        RowHandleTemplate.this.doRenderRowHandle(builderContext, callback);
      }
    });
  }

  /**
   * Casts to RowHandleBuilder and returns the template instance the builder created, after init.
   */
  public static RowHandleTemplate build(BaseTemplate.Builder builder) {
    RowHandleTemplate template = (RowHandleTemplate)builder.template;
    template.init((RowHandleBuilder)builder);
    return template;
  }

  public static class RowHandleBuilder extends BaseTemplate.Builder {
    protected RowHandleBuilder(RowHandleTemplate template) {
      super(template);
    }

    /**
     * Sets the flag on the held template directly and returns the builder so calls can be chained.
     */
    public RowHandleBuilder draggable(boolean value) {
      ((RowHandleTemplate)template).draggable = value;
      return this;
    }

    public static RowHandleBuilder create() {
      // Each builder wraps its own new template, so flags set on one builder never affect another.
      return new RowHandleBuilder(new RowHandleTemplate());
    }
  }
}
