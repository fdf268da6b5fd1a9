/*
 * Renders a dialog box as HTML: an outer div carrying the id and extra CSS classes, a close link,
 * a title bar, a content area that wraps whatever the inheritor renders, and an optional row with
 * submit and cancel buttons. The nested builder writes the settings straight into the template's
 * fields before build calls init. render hands doRenderBaseDialog to the base template inside an
 * IRenderable, so the base class decides when the dialog markup is written. Each increaseIndent is
 * paired with a later decreaseIndent, which keeps nested output aligned.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

@SuppressWarnings("unused")
public class BaseDialogTemplate extends BaseTemplate {

  /**
   * Extra classes for the outer div, appended unescaped after the fixed classes; null adds
   * nothing, so the class list becomes "jt-dialog sb-dlg ".
   */
  private String css;
  private String id;
  private String title;
  private String titleCss;
  private String submitButtonText;
  /**
   * Defaults to false, so the button row is written unless the builder sets this to true.
   */
  private boolean hideButtons;

  protected BaseDialogTemplate() {}

  protected void init(BaseDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Indentation rises twice before the inheritor runs, once for the outer div and once for the
   * content div. The button block balances its own changes, so the two decreases at the end return
   * the context to its starting depth.
   */
  private final void doRenderBaseDialog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/BaseDialogTemplate", "doRenderBaseDialog"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"jt-dialog sb-dlg ");
    builderContext.append(css != null ? css : "");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-dlg-close\" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-dlg-handler\"><div class=\"sb-dlg-title ");
    builderContext.append(titleCss != null ? titleCss : "");
    builderContext.append("\">");
    // A null title still produces the empty title div, so the close link and handler markup keep
    // their layout.
    if (title != null) {
      builderContext.append(HtmlStringUtil.html(title));
    }
    builderContext.append("</div></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-dlg-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The inheritor is the callback given to render, so the caller's markup lands inside
    // sb-dlg-content at two indent levels below the dialog's start.
    BaseTemplate.include(inheritor, builderContext);
    if (!hideButtons) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-dlg-btns\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button class=\"sb-btn-submit\">");
      builderContext.appendNewLine();
      // The text is appended without appendIndent, so it starts at the beginning of the line and
      // the closing tag follows it on the same line.
      builderContext.increaseIndent();
      if (submitButtonText != null) {
        builderContext.append(HtmlStringUtil.html(submitButtonText));
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button class=\"sb-btn-default\">");
      // The cancel label is looked up on every render through the "localizer" bean with key
      // General.Cancel and no arguments, then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the content div, then the outer div; these two decreases undo the increases made when
    // each div was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/BaseDialogTemplate", "render"));
    }
    // The anonymous renderer drops its own second argument and forwards the outer callback as the
    // inheritor, which is how content passed to render ends up inside the dialog body.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        BaseDialogTemplate.this.doRenderBaseDialog(builderContext, callback);
      }
    });
  }

  /**
   * builder.template must already be a BaseDialogTemplate and builder a BaseDialogBuilder;
   * otherwise the casts throw ClassCastException.
   */
  public static BaseDialogTemplate build(BaseTemplate.Builder builder) {
    BaseDialogTemplate template = ((BaseDialogTemplate)builder.template);
    template.init(((BaseDialogBuilder)builder));
    return template;
  }

  /**
   * Each setter writes one template field and returns this, so calls can be chained; create starts
   * from a fresh template with every field unset.
   */
  public static class BaseDialogBuilder extends BaseTemplate.Builder {

    protected BaseDialogBuilder(BaseDialogTemplate template) {
      super(template);
    }

    public BaseDialogBuilder css(String value) {
      ((BaseDialogTemplate)template).css = value;
      return this;
    }

    public BaseDialogBuilder id(String value) {
      ((BaseDialogTemplate)template).id = value;
      return this;
    }

    public BaseDialogBuilder title(String value) {
      ((BaseDialogTemplate)template).title = value;
      return this;
    }

    public BaseDialogBuilder titleCss(String value) {
      ((BaseDialogTemplate)template).titleCss = value;
      return this;
    }

    public BaseDialogBuilder submitButtonText(String value) {
      ((BaseDialogTemplate)template).submitButtonText = value;
      return this;
    }

    public BaseDialogBuilder hideButtons(boolean value) {
      ((BaseDialogTemplate)template).hideButtons = value;
      return this;
    }

    public static BaseDialogBuilder create() {
      return new BaseDialogBuilder(new BaseDialogTemplate());
    }
  }
}
