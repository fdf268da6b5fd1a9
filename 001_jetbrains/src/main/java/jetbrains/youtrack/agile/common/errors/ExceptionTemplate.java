/*
 * Renders the body of the internal-error page. The body holds a localized heading and request, a
 * text area prefilled with environment details, and the stack trace of ErrorUtil.throwable().
 * Unless ErrorUtil.showAsBsod() is true, it also adds a button that toggles the trace and a row of
 * navigation buttons. Callers get an instance through ExceptionBuilder.create() followed by
 * build(builder), which runs init to set the localized page title. render hands the body writer to
 * the ErrorLayoutTemplate superclass as a callback, so the layout decides where the body sits in
 * the surrounding page.
 */
package jetbrains.youtrack.agile.common.errors;

import jetbrains.charisma.errors.ExceptionUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ExceptionTemplate extends ErrorLayoutTemplate {
  protected ExceptionTemplate() {
  }

  /**
   * Stores the localized title on the builder first, then lets ErrorLayoutTemplate finish
   * initialisation from that same builder. The localizer bean is looked up again on every init
   * call.
   */
  protected void init(ExceptionTemplate.ExceptionBuilder builder) {
    builder.title(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Exception.internal_error", new Object[0]));
    super.init(builder);
  }

  /**
   * Writes the body straight into builderContext in document order. Nothing is buffered, so the
   * order of the append calls is the order of the resulting HTML.
   */
  private final void doRenderException(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // A null context is rejected with IllegalArgumentException before any output is written.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/ExceptionTemplate", "doRenderException"));
    }
    builderContext.appendIndent();
    // The heading text comes from localizedMsgForStatelessTemplateContent, which writes the
    // localized message into the context itself rather than returning text to append.
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Exception.Oops_Something_went_wrong_in_Agile", builderContext, new Object[0]);
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"errorPage-exception\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Exception.Please_provide_some_additional_details_about_the_problem_e_g_steps_to_reproduce_recent_activities_etc_in_Agile", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea ");
    builderContext.append("id=\"details\"");
    builderContext.append(" ");
    builderContext.append("rows=\"10\"");
    builderContext.append(" class=\"sb-error-details-text\">");
    // Environment details pass through HtmlStringUtil.html before being placed inside the
    // textarea. The stack trace and the plain localizedMsg labels further down are handled the
    // same way.
    builderContext.append(HtmlStringUtil.html(ErrorUtil.getEnvironmentDetails()));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(\"#details\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The trace block carries id errorDetails, which the second script targets. The
    // sidebar_collapsed class is written only when showAsBsod() is false.
    builderContext.append("<pre ");
    builderContext.append("class=\"sb-error-details-text\"");
    builderContext.append(" ");
    builderContext.append("id=\"errorDetails\"");
    if (!(ErrorUtil.showAsBsod())) {
      builderContext.append(" ");
      builderContext.append("class=\"sidebar_collapsed\"");
    }
    builderContext.append(">");
    // ErrorUtil.throwable() supplies the exception, and ExceptionUtil.stackTraceToString turns it
    // into the text shown in the block.
    builderContext.append(HtmlStringUtil.html(ExceptionUtil.stackTraceToString(ErrorUtil.throwable())));
    builderContext.append("</pre>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Registers a click handler on #showErrorDetails that toggles sidebar_collapsed on
    // #errorDetails. That button is emitted only in the non-showAsBsod branch below, so when
    // showAsBsod() is true the selector matches no element.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(\"#showErrorDetails\").click(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(\"#errorDetails\").toggleClass(\"sidebar_collapsed\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // Same condition as the trace block: the details button and the three navigation buttons
    // (back, issue list, report) appear only when showAsBsod() is false.
    if (!(ErrorUtil.showAsBsod())) {
      builderContext.appendIndent();
      builderContext.append("<button ");
      builderContext.append("id=\"showErrorDetails\"");
      builderContext.append(" ");
      builderContext.append("class=\"sb-btn-default\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Exception.Show_error_details_in_Agile", builderContext, new Object[0]);
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div ");
      builderContext.append("class=\"sb-error-buttons\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button ");
      builderContext.append("class=\"sb-btn-default\"");
      builderContext.append(">");
      // General.Back arrives as a plain string from localizedMsg, so it goes through
      // HtmlStringUtil.html here. The Agile-specific labels are written by the localizer directly.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button ");
      builderContext.append("class=\"sb-btn-default\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Exception.Back_to_issue_list_in_Agile", builderContext, new Object[0]);
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button ");
      builderContext.append("class=\"sb-btn-default\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Exception.Report_in_Agile", builderContext, new Object[0]);
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Wraps doRenderException in an anonymous IRenderable and passes it to
   * ErrorLayoutTemplate.render. The wrapper ignores the IRenderable it is called with and forwards
   * this method's callback instead.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/ExceptionTemplate", "render"));
    }
    super.render(builderContext, (new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        ExceptionTemplate.this.doRenderException(builderContext, callback);
      }
    }));
  }

  /**
   * Casts both builder.template and the builder to the Exception types, so a builder not made by
   * ExceptionBuilder.create() fails with ClassCastException. init runs on every call, so building
   * twice sets the title twice.
   */
  public static ExceptionTemplate build(BaseTemplate.Builder builder) {
    ExceptionTemplate newtemplate = ((ExceptionTemplate)builder.template);
    newtemplate.init(((ExceptionTemplate.ExceptionBuilder)builder));
    return newtemplate;
  }

  /**
   * Builder bound to one ExceptionTemplate. The title call used in init is inherited from
   * ErrorLayoutBuilder.
   */
  public static class ExceptionBuilder extends ErrorLayoutTemplate.ErrorLayoutBuilder {
    protected ExceptionBuilder(ExceptionTemplate template) {
      super(template);
    }

    /**
     * Creates a fresh template together with its builder; pass the result to build() to initialise
     * the template.
     */
    public static ExceptionTemplate.ExceptionBuilder create() {
      return new ExceptionTemplate.ExceptionBuilder(new ExceptionTemplate());
    }
  }
}
