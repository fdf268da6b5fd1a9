/*
 * Writes the prompt to create an agile board. It first includes the agile settings dialog
 * template, then a note paragraph with an addAgile link and localized text. Last comes an inline
 * script that builds an agile.AgileNotConfigured object once the document is ready. It takes no
 * parameters of its own; the builder only carries a fresh template into build().
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.settings.AgileMainSettingsDialogTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CanCreateAgileTemplate extends BaseTemplate {

  protected CanCreateAgileTemplate() {
  }

  protected void init(CanCreateAgileTemplate.CanCreateAgileBuilder builder) {
    super.init(builder);
  }

  private void doRenderCanCreateAgile(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // The settings dialog markup is written first, ahead of the link and the script in the same
    // output.
    BaseTemplate.include(AgileMainSettingsDialogTemplate.build(AgileMainSettingsDialogTemplate.AgileMainSettingsDialogBuilder.create()), builderContext);
    // <p class="note"><a id="addAgile" href="javascript:void(0)">{ ... }</a></p>
    builderContext.appendIndent();
    // The href does nothing on click (javascript:void(0)), so the link can only act through script
    // bound via its addAgile id.
    builderContext.append("<p class=\"note\"><a href=\"javascript:void(0)\" id=\"addAgile\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CanCreateAgile.Create_New_Agile_Board", builderContext, new Object[0]);
    builderContext.append("</a></p>");
    builderContext.appendNewLine();
    // <script type="text/javascript">{ ... }</script>
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // Wrapping in $(function () {...}) delays the constructor until jQuery reports the DOM ready,
    // so the elements written above exist by then.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new agile.AgileNotConfigured();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The body is written only when BaseTemplate.render runs this callback; the outer callback is
    // passed along as the inheritor argument.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignored) {
        doRenderCanCreateAgile(builderContext, callback);
      }
    });
  }

  public static CanCreateAgileTemplate build(Builder builder) {
    // The cast succeeds only for builders from CanCreateAgileBuilder.create(); any other builder
    // throws ClassCastException.
    CanCreateAgileTemplate result = (CanCreateAgileTemplate) builder.template;
    result.init((CanCreateAgileTemplate.CanCreateAgileBuilder) builder);
    return result;
  }

  public static class CanCreateAgileBuilder extends Builder {
    protected CanCreateAgileBuilder(CanCreateAgileTemplate template) {
      super(template);
    }

    public static CanCreateAgileTemplate.CanCreateAgileBuilder create() {
      return new CanCreateAgileTemplate.CanCreateAgileBuilder(new CanCreateAgileTemplate());
    }
  }
}
