/*
 * Renders the agile board picker. The constructor preloads the boards readable by the current user
 * through AgileImpl.getReadableAgiles. The builder can replace that list and set the selected
 * board, and it does so after construction, so its values win. On render, an empty board list
 * produces a static "No Agile Boards" box. Otherwise a SimpleComboboxTemplate is included, named
 * "selectAgile", with the class "selectProject", tab index 1 and the selected board's display name
 * as its value.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.agile.common.components.SimpleComboboxTemplate;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgileSelectTemplate extends BaseTemplate {
  /**
   * Stays null unless the builder's selectedAgile setter is called.
   */
  private Entity selectedAgile;
  private Iterable<Entity> readableAgiles;

  protected AgileSelectTemplate() {
    // This runs inside create(), before any builder setter, so readableAgiles(...) replaces this
    // default rather than being replaced by it.
    readableAgiles = AgileImpl.getReadableAgiles();
  }

  protected void init(AgileSelectBuilder builder) {
    super.init(builder);
  }

  private void doRenderAgileSelect(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/AgileSelectTemplate", "doRenderAgileSelect"));
    }
    // The emptiness test uses QueryOperations.isEmpty, so it also works on lazy query iterables.
    if (QueryOperations.isEmpty(readableAgiles)) {
      builderContext.appendIndent();
      // The empty-state box reuses the combobox and selectProject classes, so it sits in the same
      // place as the real picker.
      builderContext.append("<div class=\"combobox selectProject\">");
      builderContext.appendNewLine();
      // The indent is raised for the inner div and lowered again before the closing tag, so the
      // generated HTML is nested one level deep.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\" style=\"font-size: 14px;padding: 4px 3px\">No Agile Boards</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // The inheritor is not rendered in either branch, so this template never wraps other
      // content.
      BaseTemplate.include(SimpleComboboxTemplate.build(SimpleComboboxTemplate.SimpleComboboxBuilder.create().classes("selectProject").value(AgileExt.getDisplayName(selectedAgile)).tabIndex(1).name("selectAgile")), builderContext);
    }
  }

  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/AgileSelectTemplate", "render"));
    }
    // The anonymous renderable forwards the outer callback rather than its own second argument.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable _forStateless_stub_) {
        doRenderAgileSelect(builderContext, callback);
      }
    });
  }

  public static AgileSelectTemplate build(BaseTemplate.Builder builder) {
    ((AgileSelectTemplate) builder.template).init((AgileSelectBuilder) builder);
    return (AgileSelectTemplate) builder.template;
  }

  public static class AgileSelectBuilder extends BaseTemplate.Builder {
    protected AgileSelectBuilder(AgileSelectTemplate template) {
      super(template);
    }

    public AgileSelectBuilder selectedAgile(Entity value) {
      ((AgileSelectTemplate) template).selectedAgile = value;
      return this;
    }

    public AgileSelectBuilder readableAgiles(Iterable<Entity> value) {
      ((AgileSelectTemplate) template).readableAgiles = value;
      return this;
    }

    public static AgileSelectTemplate.AgileSelectBuilder create() {
      return new AgileSelectTemplate.AgileSelectBuilder(new AgileSelectTemplate());
    }
  }
}
