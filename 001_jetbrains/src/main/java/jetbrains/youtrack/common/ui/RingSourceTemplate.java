/*
 * Writes the stylesheet link and script tag for the Ring UI into the page head, choosing the
 * source by the showRingStripe configuration flag. With the flag on, both URLs come from the
 * ringHeaderConfig bean. With it off, bundled standalone files are served from the classpath.
 * create(), build() and render work as in the other templates here, with no builder settings.
 * LayoutTemplate includes it in the head, before the heartbeat script.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.RingHeaderConfig;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class RingSourceTemplate extends BaseTemplate {
  protected RingSourceTemplate() {
  }

  protected void init(RingSourceBuilder builder) {
    super.init(builder);
  }

  //start of render section

  private final void doRenderRingSource(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // Uses the same flag that RingHeaderTemplate checks, so the sources written here match whether
    // the header div is present.
    if(ConfigurationUtil.showRingStripe()) {
      builderContext.appendIndent();
      builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // The bean is looked up separately for the CSS URL and for the JS URL. Both values are
      // HTML-escaped because they sit inside double-quoted attributes.
      builderContext.append(HtmlStringUtil.html(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getLibCssUrl()));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<script src=\"");
      builderContext.append(HtmlStringUtil.html(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getJsUrl()));
      builderContext.append("\"></script>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("ring/youtrack-standalone.min.css", true)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<script src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("ring/youtrack-standalone.min.js", true)));
      builderContext.append("\"></script>");
      builderContext.appendNewLine();
    }
  }


  @Override()
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable unused) {
        doRenderRingSource(builderContext, callback);
      }
    });
  }

  //end of render section

  public static RingSourceTemplate build(Builder builder) {
    // Casts fail with ClassCastException unless the builder came from RingSourceBuilder.create().
    final RingSourceTemplate template = (RingSourceTemplate) builder.template;
    RingSourceBuilder derivedBuilder = (RingSourceBuilder) builder;
    template.init(derivedBuilder);
    return template;
  }

  public static class RingSourceBuilder extends Builder {

    protected RingSourceBuilder(RingSourceTemplate template) {
      super(template);
    }

    public static RingSourceBuilder create() {
      return new RingSourceBuilder(new RingSourceTemplate());
    }
  }

}
