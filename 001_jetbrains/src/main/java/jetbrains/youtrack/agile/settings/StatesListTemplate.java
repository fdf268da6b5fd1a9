/*
 * Renders an agile board's columns as an HTML <ul> list whose id is "states", with one
 * ColumnTemplate entry per column. A caller calls StatesListBuilder.create(), sets the board with
 * agile(...), then calls build(), which runs init and returns the template. render then hands the
 * list body to the base template. The board must be set before rendering, because the column loop
 * reads it.
 */
package jetbrains.youtrack.agile.settings;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatesListTemplate extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate {
  /**
   * Set only through StatesListBuilder.agile and read by the column loop.
   */
  private Entity agile;

  protected StatesListTemplate() {
  }

  protected void init(StatesListTemplate.StatesListBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the opening tag, one indented line per column, and the closing tag. The indent is
   * raised for the items and lowered again before </ul>, so the closing tag lines up with the
   * opening one.
   */
  private final void doRenderStatesList(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/settings/StatesListTemplate", "doRenderStatesList"));
    }

    builderContext.appendIndent();
    builderContext.append("<ul class=\"sb-settings\" id=\"states\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();


    // Columns come in the order returned by getSortedColumns, and each entry is told whether the
    // board shows that column. A board with no columns produces an empty list.
    for (Entity state : ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getSortedColumns(agile)) {
      builderContext.appendIndent();
      include(ColumnTemplate.build(ColumnTemplate.ColumnBuilder.create().column(state).visible(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isColumnVisible(state, agile))), builderContext);
      builderContext.appendNewLine();
    }


    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }


  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/settings/StatesListTemplate", "render"));
    }

    // The wrapper ignores the callback it receives and passes this method's own callback on to
    // doRenderStatesList.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderStatesList(builderContext, callback);
      }
    });
  }

  /**
   * Both the builder's template and the builder itself are cast to this class's types, so a
   * builder made for a different template throws ClassCastException here.
   */
  public static StatesListTemplate build(Builder builder) {
    final StatesListTemplate template = (StatesListTemplate) builder.template;
    template.init((StatesListBuilder) builder);
    return template;
  }

  public static class StatesListBuilder extends Builder {
    protected StatesListBuilder(StatesListTemplate template) {
      super(template);
    }


    /**
     * Returns the same builder so that calls can be chained before build.
     */
    public StatesListTemplate.StatesListBuilder agile(Entity value) {
      ((StatesListTemplate) template).agile = value;
      return this;
    }


    /**
     * Each call creates a new template, so two builders never share a board.
     */
    public static StatesListTemplate.StatesListBuilder create() {
      return new StatesListTemplate.StatesListBuilder(new StatesListTemplate());
    }
  }
}
