/*
 * Renders one div whose query attribute carries the current search text and whose body is the
 * board selector that AgileSelectTemplate builds for the chosen board. A caller gets a builder
 * from AgileNavigationBuilder.create(), sets agile and query, passes it to build(), and hands the
 * template to the rendering context. The fields are set only through the builder, before
 * rendering.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The board navigation of the agile page: the board selector with the current board, keeping the
 * current query for the page the user switches to.
 */
public class AgileNavigationTemplate extends BaseTemplate {
  private Entity agile;
  private String query;

  protected AgileNavigationTemplate() {
  }

  protected void init(AgileNavigationBuilder builder) {
    super.init(builder);
  }

  private void doRenderAgileNavigation(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-navigation\" query=\"");
    // A null query becomes an empty attribute, and the text is escaped so that quotes in a search
    // cannot end the attribute.
    builderContext.append(HtmlStringUtil.html((query == null ? "" : query)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The selector is rendered inline into the same context, one indent deeper.
    BaseTemplate.include(AgileSelectTemplate.build(AgileSelectTemplate.AgileSelectBuilder.create().selectedAgile(agile)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // This template's markup is written from inside a callback that is handed to the base render.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderAgileNavigation(builderContext, callback);
      }
    });
  }

  /**
   * The builder must come from AgileNavigationBuilder.create(), or the casts fail.
   */
  public static AgileNavigationTemplate build(BaseTemplate.Builder builder) {
    ((AgileNavigationTemplate) builder.template).init((AgileNavigationBuilder) builder);
    return (AgileNavigationTemplate) builder.template;
  }

  public static class AgileNavigationBuilder extends BaseTemplate.Builder {
    protected AgileNavigationBuilder(AgileNavigationTemplate template) {
      super(template);
    }

    public AgileNavigationBuilder agile(Entity value) {
      ((AgileNavigationTemplate) template).agile = value;
      return this;
    }

    public AgileNavigationBuilder query(String value) {
      ((AgileNavigationTemplate) template).query = value;
      return this;
    }

    public static AgileNavigationBuilder create() {
      return new AgileNavigationBuilder(new AgileNavigationTemplate());
    }
  }
}
