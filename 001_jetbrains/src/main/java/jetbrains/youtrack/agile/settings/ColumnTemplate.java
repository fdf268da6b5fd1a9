/*
 * Renders one agile board column as an li element for the column settings list. The column name
 * goes into a _state attribute and the column color into a CSS class, followed by an edit
 * placeholder, a visibility checkbox and the column's presentation text. ColumnBuilder.create
 * makes a template, column and visible fill its fields, and build runs init before render.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.LabeledCheckboxComponentTemplate;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ColumnTemplate extends BaseTemplate {
  /**
   * Name, color and presentation are all read from this entity at render time, so it must be set
   * through ColumnBuilder.column before render is called.
   */
  private Entity column;

  /**
   * Stays false unless the builder sets it; the checkbox receives it as the string "true" or
   * "false".
   */
  private boolean visible;

  protected ColumnTemplate() {
  }

  protected void init(ColumnTemplate.ColumnBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("unchecked")
  private final void doRenderColumn(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", ColumnTemplate.class.getName().replace('.', '/'), "doRenderColumn"));
    }
    builderContext.appendIndent();

    builderContext.append("<li _state=\"");

    // The name is HTML-escaped because it sits inside a double-quoted attribute; without escaping,
    // a quote in the name would end the attribute.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(column, "name", String.class, null)));

    builderContext.append("\" class=\"sb-state sb-border3 ");

    // The color comes from the AgileColumn persistent class instance for this entity and gets the
    // sb- prefix; a color value of 5 gives class sb-5.
    builderContext.append("sb-" + ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).getMyColor(column));

    builderContext.append("\">");

    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<div class=\"sb-state-edit\"></div>");

    builderContext.appendNewLine();

    include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create()
        .title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Column.Visible_On_Board"))
        .checkboxCss("sb-state-checkbox")
        .value(Boolean.toString(visible)))
    , builderContext);

    builderContext.appendIndent();

    builderContext.append("<div>");

    // The presentation text is escaped again, this time as element content.
    builderContext.append(HtmlStringUtil.html(((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).getPresentation(column)));

    builderContext.append("</div>");

    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</li>");

    builderContext.appendNewLine();

  }

  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", ColumnTemplate.class.getName().replace('.', '/'), "render"));
    }
    // The column markup is handed to the base render as an anonymous IRenderable, and the outer
    // callback is forwarded as the inheritor argument.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext1, IRenderable callback1) {
        doRenderColumn(builderContext1, callback);
      }
    }
    );
  }

  /**
   * Casts builder.template, so passing a builder made for another template throws
   * ClassCastException.
   */
  public static ColumnTemplate build(Builder builder) {
    ColumnTemplate template = (ColumnTemplate) builder.template;
    template.init((ColumnTemplate.ColumnBuilder) builder);
    return template;
  }

  public static class ColumnBuilder extends Builder {
    protected ColumnBuilder(ColumnTemplate template) {
      super(template);
    }

    public ColumnTemplate.ColumnBuilder column(Entity value) {
      ((ColumnTemplate) this.template).column = value;
      return this;
    }

    public ColumnTemplate.ColumnBuilder visible(boolean value) {
      ((ColumnTemplate) this.template).visible = value;
      return this;
    }

    public static ColumnTemplate.ColumnBuilder create() {
      return new ColumnTemplate.ColumnBuilder(new ColumnTemplate());
    }
  }
}
