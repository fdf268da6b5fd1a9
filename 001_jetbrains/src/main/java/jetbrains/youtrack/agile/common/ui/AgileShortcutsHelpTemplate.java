/*
 * Renders the "Shortcuts" help link used by AgileLayoutTemplate as an extra help item. A caller
 * creates it with AgileShortcutsHelpBuilder.create() and build(), and then calls render. Render
 * passes the base template a callback that writes a single anchor whose text is the localized
 * message "AgileShortcutsHelp.Shortcuts". Clicking the anchor opens the shortcuts dialog through
 * client-side script.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgileShortcutsHelpTemplate extends BaseTemplate {
  protected AgileShortcutsHelpTemplate() {
  }

  protected void init(AgileShortcutsHelpBuilder builder) {
    super.init(builder);
  }

  private void doRenderAgileShortcutsHelp(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/AgileShortcutsHelpTemplate", "doRenderAgileShortcutsHelp"));
    }
    builderContext.appendIndent();
    // The javascript:void(0) href keeps the link from navigating. The click only works if the page
    // defines a script object named shortcutsDialog.
    builderContext.append("<a onclick=\"shortcutsDialog.show();\" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileShortcutsHelp.Shortcuts", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/AgileShortcutsHelpTemplate", "render"));
    }
    // The anonymous renderable ignores its own second argument and passes the outer callback on.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable _forStateless_stub_) {
        doRenderAgileShortcutsHelp(builderContext, callback);
      }
    });
  }

  /**
   * Both casts require a builder that was made by AgileShortcutsHelpBuilder.create().
   */
  public static AgileShortcutsHelpTemplate build(BaseTemplate.Builder builder) {
    ((AgileShortcutsHelpTemplate) builder.template).init((AgileShortcutsHelpBuilder) builder);
    return (AgileShortcutsHelpTemplate) builder.template;
  }


  public static class AgileShortcutsHelpBuilder extends BaseTemplate.Builder {
    protected AgileShortcutsHelpBuilder(AgileShortcutsHelpTemplate template) {
      super(template);
    }

    /**
     * Each call creates a new template instance for its builder.
     */
    public static AgileShortcutsHelpTemplate.AgileShortcutsHelpBuilder create() {
      return new AgileShortcutsHelpTemplate.AgileShortcutsHelpBuilder(new AgileShortcutsHelpTemplate());
    }
  }
}
