/*
 * Page layout for agile board views, built on the common LayoutTemplate. A caller gets a template
 * through AgileLayoutBuilder.create() and build(), which runs init. Init marks the view as AGILE,
 * adds a board navigator to the user header and a shortcuts link to the help items, and sets a
 * redirect to the Chrome Frame error page when the browser is Chrome Frame. It then runs the base
 * init. On render, the base layout receives a callback that places the caller's content between
 * the agile board help block and the shortcuts dialog.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.help.AgileBoardHelpTemplate;
import jetbrains.youtrack.common.ui.LayoutTemplate;
import jetbrains.youtrack.common.ui.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgileLayoutTemplate extends LayoutTemplate {
  protected AgileLayoutTemplate() {
  }

  protected void init(AgileLayoutBuilder builder) {
    // The builder is filled before super.init runs, so the base init sees these values. The
    // redirect is null unless UserAgentUtil reports Chrome Frame.
    builder.currentView(View.AGILE).additionalUserHeaderItem(HeaderBoardNavigatorTemplate.build(HeaderBoardNavigatorTemplate.HeaderBoardNavigatorBuilder.create())).additionalHelpItem(AgileShortcutsHelpTemplate.build(AgileShortcutsHelpTemplate.AgileShortcutsHelpBuilder.create())).redirectTo(UserAgentUtil.isChromeFrame() ? ChromeFrameErrorTemplate.build(ChromeFrameErrorTemplate.ChromeFrameErrorBuilder.create()) : null);
    super.init(builder);
  }

  private void doRenderAgileLayout(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/AgileLayoutTemplate", "doRenderAgileLayout"));
    }
    // The order is fixed: help markup first, then the inheritor's content, then the shortcuts
    // dialog markup.
    BaseTemplate.include(AgileBoardHelpTemplate.build(AgileBoardHelpTemplate.AgileBoardHelpBuilder.create()), builderContext);
    BaseTemplate.include(inheritor, builderContext);
    BaseTemplate.include(ShortcutsDialogTemplate.build(ShortcutsDialogTemplate.ShortcutsDialogBuilder.create()), builderContext);

  }

  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/AgileLayoutTemplate", "render"));
    }
    // The anonymous renderable ignores its own second argument and forwards the outer callback, so
    // the caller's content ends up inside the agile wrapper.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable _forStateless_stub_) {
        doRenderAgileLayout(builderContext, callback);
      }
    });
  }

  /**
   * The builder must come from AgileLayoutBuilder.create(), because the casts fail for any other
   * builder or template type.
   */
  public static AgileLayoutTemplate build(BaseTemplate.Builder builder) {
    ((AgileLayoutTemplate) builder.template).init((AgileLayoutBuilder) builder);
    return (AgileLayoutTemplate) builder.template;
  }


  public static class AgileLayoutBuilder extends LayoutTemplate.LayoutBuilder {
    protected AgileLayoutBuilder(AgileLayoutTemplate template) {
      super(template);
    }

    /**
     * Each call pairs a new template with a new builder, so templates are never shared between
     * builds.
     */
    public static AgileLayoutTemplate.AgileLayoutBuilder create() {
      return new AgileLayoutTemplate.AgileLayoutBuilder(new AgileLayoutTemplate());
    }
  }
}
