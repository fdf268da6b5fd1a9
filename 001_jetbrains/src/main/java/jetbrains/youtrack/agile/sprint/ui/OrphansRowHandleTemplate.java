/*
 * Emits one fixed row-handle cell that spans two rows and holds an empty inner div. It takes no
 * parameters. OrphansTemplate includes it inside the handle row of the orphans tbody. Its builder
 * has no setters, so create() followed by build() is all a caller needs.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrphansRowHandleTemplate extends BaseTemplate {
  protected OrphansRowHandleTemplate() {
  }

  protected void init(OrphansRowHandleBuilder builder) {
    super.init(builder);
  }

  /**
   * The output is identical on every call, because no field or argument affects it.
   */
  private final void doRenderOrphansRowHandle(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/OrphansRowHandleTemplate", "doRenderOrphansRowHandle"));
    }
    builderContext.appendIndent();
    // With rowspan 2, the cell covers the row it is written into and the task-column row that
    // OrphansTemplate emits right after it.
    builderContext.append("<td class=\"sb-row-handle\" rowspan=\"2\">");
    builderContext.appendNewLine();
    // Matched by the decreaseIndent after the div, so the context's indent returns to where it
    // was.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The inner div is left empty here. RowHandleTemplate puts &nbsp; in its own.
    builderContext.append("<div class=\"sb-row-handle-in\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/OrphansRowHandleTemplate", "render"));
    }
    // The base class calls the anonymous IRenderable, which forwards the caller's callback as the
    // inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        OrphansRowHandleTemplate.this.doRenderOrphansRowHandle(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder to OrphansRowHandleBuilder and returns the same template instance that
   * create() made.
   */
  public static OrphansRowHandleTemplate build(BaseTemplate.Builder builder) {
    OrphansRowHandleTemplate template = (OrphansRowHandleTemplate)builder.template;
    template.init((OrphansRowHandleBuilder)builder);
    return template;
  }

  public static class OrphansRowHandleBuilder extends BaseTemplate.Builder {
    protected OrphansRowHandleBuilder(OrphansRowHandleTemplate template) {
      super(template);
    }

    public static OrphansRowHandleBuilder create() {
      // A new template per builder, so a single include never shares an instance with another.
      return new OrphansRowHandleBuilder(new OrphansRowHandleTemplate());
    }
  }
}
