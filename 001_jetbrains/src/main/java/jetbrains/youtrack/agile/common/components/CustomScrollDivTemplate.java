/*
 * Renders a scrollable container and the script that activates it. The markup is an outer div with
 * the tinyScroll class, a scrollbar track with a thumb, and a viewport wrapping the included
 * content template. A script calls charisma.TinyScrollbar.init with the element id and a JSON
 * string once the page is ready. CustomScrollDivBuilder methods write every setting onto the
 * template before build() initialises it, and render() passes the body to the base render. The
 * horizontal flag moves the scrollbar after the viewport and lets the content width size itself;
 * height fixes the scrollbar and thumb height in pixels.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class CustomScrollDivTemplate extends BaseTemplate {
  private String id;
  /**
   * Passed unparsed as the second string argument of TinyScrollbar.init.
   */
  private String json;
  private String rootCss;
  private String contentCss;
  private BaseTemplate content;
  /**
   * False by default, which puts the scrollbar before the viewport.
   */
  private boolean horizontal;
  /**
   * Null means no inline height style. For example, 150 adds style="height: 150px" to both the
   * scrollbar div and the thumb div.
   */
  private Integer height;

  protected CustomScrollDivTemplate() {
  }

  protected void init(CustomScrollDivTemplate.CustomScrollDivBuilder builder) {
    super.init(builder);
  }

  private void doRenderCustomScrollDiv(@NotNull TemplateBuilderContext builderContext, IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(this.id));
    builderContext.append("\" class=\"tinyScroll ");
    // A null rootCss gives class "tinyScroll " with a trailing space, so the tinyScroll class is
    // always present.
    builderContext.append((rootCss != null ? rootCss : ""));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // In vertical mode the scrollbar markup comes before the viewport. The horizontal branch below
    // repeats the same markup after the viewport, so a change to one copy must be made to the
    // other.
    if (!horizontal) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"scrollbar\"");
      if (height != null) {
        builderContext.append(" style=\"height: ");
        builderContext.append(((this.height) + "px"));
        builderContext.append("\"");
      }
      builderContext.append("><div class=\"track\"><div class=\"thumb\"");
      if (height != null) {
        builderContext.append(" style=\"height: ");
        builderContext.append(((this.height) + "px"));
        builderContext.append("\"");
      }
      builderContext.append("><div class=\"end\"></div></div></div></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"viewport\"><div class=\"overview ");
    builderContext.append((contentCss != null ? contentCss : ""));
    builderContext.append("\"");
    // The inline width: auto is added to the overview only in horizontal mode.
    if (horizontal) {
      builderContext.append(" style=\"width: auto\"");
    }
    builderContext.append(">");
    // The content template renders inside the overview div, on the same line as its opening tag
    // and before both closing tags.
    BaseTemplate.include(this.content, builderContext);
    builderContext.append("</div></div>");
    builderContext.appendNewLine();
    if (horizontal) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"scrollbar\"");
      if (height != null) {
        builderContext.append(" style=\"height: ");
        builderContext.append(((this.height) + "px"));
        builderContext.append("\"");
      }
      builderContext.append("><div class=\"track\"><div class=\"thumb\"");
      if (height != null) {
        builderContext.append(" style=\"height: ");
        builderContext.append(((this.height) + "px"));
        builderContext.append("\"");
      }
      builderContext.append("><div class=\"end\"></div></div></div></div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // $(function () {...}) is the jQuery ready handler, so init runs after the DOM is loaded and
    // the scroll div above exists.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The id and json are escaped with JsStringUtil.stringLiteral and written between the double
    // quotes of the generated call, so both reach the script as string arguments.
    builderContext.append("charisma.TinyScrollbar.init(\"");
    builderContext.append(JsStringUtil.stringLiteral(this.id));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(this.json));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignore) {
        CustomScrollDivTemplate.this.doRenderCustomScrollDiv(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a CustomScrollDivBuilder holding a CustomScrollDivTemplate, or a cast
   * throws ClassCastException.
   */
  public static CustomScrollDivTemplate build(BaseTemplate.Builder builder) {
    CustomScrollDivTemplate  template = (CustomScrollDivTemplate )builder.template;
    template.init((CustomScrollDivTemplate.CustomScrollDivBuilder)builder);
    return template;
  }

  public static class CustomScrollDivBuilder extends BaseTemplate.Builder {
    protected CustomScrollDivBuilder(CustomScrollDivTemplate template) {
      super(template);
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder id(String value) {
      ((CustomScrollDivTemplate) this.template).id = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder json(String value) {
      ((CustomScrollDivTemplate) this.template).json = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder rootCss(String value) {
      ((CustomScrollDivTemplate) this.template).rootCss = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder contentCss(String value) {
      ((CustomScrollDivTemplate) this.template).contentCss = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder content(BaseTemplate value) {
      ((CustomScrollDivTemplate) this.template).content = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder horizontal(boolean value) {
      ((CustomScrollDivTemplate) this.template).horizontal = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder height(Integer value) {
      ((CustomScrollDivTemplate) this.template).height = value;
      return this;
    }

    public static CustomScrollDivTemplate.CustomScrollDivBuilder create() {
      return new CustomScrollDivTemplate.CustomScrollDivBuilder(new CustomScrollDivTemplate());
    }
  }
}
