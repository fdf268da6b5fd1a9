/*
 * Writes an empty div with class ring-header into the page body only when the configuration flag
 * showRingStripe is on. When the flag is off it writes nothing. The builder carries no settings:
 * create() pairs a fresh template with a builder, build() runs init and returns it, and render
 * routes into doRenderRingHeader. LayoutTemplate includes it right after the headers content.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingHeaderTemplate extends BaseTemplate {
  protected RingHeaderTemplate() {
  }

  protected void init(RingHeaderBuilder builder) {
    super.init(builder);
  }

  //start of render section

  private final void doRenderRingHeader(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // The flag is read at render time, so a configuration change takes effect on the next page
    // render without rebuilding the template.
    if(ConfigurationUtil.showRingStripe()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-header\"></div>");
      builderContext.appendNewLine();
    }
  }


  @Override()
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The wrapper ignores its own second argument. The callback given here is passed on as
    // inheritor, which doRenderRingHeader does not use.
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable unused) {
        doRenderRingHeader(builderContext, callback);
      }
    });
  }

  //end of render section

  public static RingHeaderTemplate build(Builder builder) {
    final RingHeaderTemplate template = (RingHeaderTemplate) builder.template;
    RingHeaderBuilder derivedBuilder = (RingHeaderBuilder) builder;
    template.init(derivedBuilder);
    return template;
  }

  public static class RingHeaderBuilder extends Builder {

    protected RingHeaderBuilder(RingHeaderTemplate template) {
      super(template);
    }

    public static RingHeaderBuilder create() {
      return new RingHeaderBuilder(new RingHeaderTemplate());
    }
  }

}
