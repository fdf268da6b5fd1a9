/*
 * Emits the stylesheet links for a layout page. These are a fixed datepicker stylesheet, a link
 * whose target depends on whether right-to-left support is enabled in the application metadata,
 * and then the static CSS dependencies recorded for the page's layout template class. The layout
 * template is supplied through LayoutCssBuilder.currentTemplate before build, and render gives the
 * base class a renderable that calls doRenderLayoutCss.
 */
package jetbrains.youtrack.common.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class LayoutCssTemplate extends BaseTemplate {

  /**
   * Must be set before rendering. Its runtime class, not the declared LayoutTemplate type, chooses
   * which static CSS dependencies are included.
   */
  private LayoutTemplate currentTemplate;

  protected LayoutCssTemplate() {
    // Do nothing, use LayoutCssBuilder.create() for creating instance of this template
  }

  protected void init(LayoutCssBuilder builder) {
    super.init(builder);
  }

  private void doRenderLayoutCss(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<!--do not use htmlcomponents.css, as import declaration does not guarantee the proper order of the css files. It is CRITICAL for overridden styles-->");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("/jquery-ui-1.8.18.custom-datepicker.css", true)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
    // When the rtlEnabled property of the applicationMetaData entity is true, the href is the
    // rtlSupport.css resource URI. When it is false, the href is the empty string, and the link
    // tag is still written.
    builderContext.append(HtmlStringUtil.html(((Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData"), "rtlEnabled", Boolean.class, null)).booleanValue()
        ? UrlUtil.getClasspathResourceUri("jetbrains/youtrack/common/css/rtlSupport.css", true) : ""));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // Included after the two links above, so its stylesheets come later in the page. For example,
    // if currentTemplate is an instance of a LayoutTemplate subclass, that subclass's fully
    // qualified name is the key passed here.
    include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create()
        .templateClassName(currentTemplate.getClass().getName())),
        builderContext);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {

    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderLayoutCss(builderContext, callback);
      }
    });
  }

  /**
   * Initialises and returns the template held by the builder; any other builder type fails the
   * cast.
   */
  public static LayoutCssTemplate build(Builder builder) {
    LayoutCssTemplate template = (LayoutCssTemplate) builder.template;
    template.init((LayoutCssBuilder) builder);
    return template;
  }

  public static class LayoutCssBuilder extends Builder {

    protected LayoutCssBuilder(LayoutCssTemplate template) {
      super(template);
    }

    /**
     * Stores the page's layout template, which is read only later during rendering.
     */
    public LayoutCssBuilder currentTemplate(LayoutTemplate value) {
      ((LayoutCssTemplate) this.template).currentTemplate = value;
      return this;
    }

    public static LayoutCssBuilder create() {
      return new LayoutCssBuilder(new LayoutCssTemplate());
    }
  }


}
