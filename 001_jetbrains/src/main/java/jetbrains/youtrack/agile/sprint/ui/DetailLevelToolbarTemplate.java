/*
 * Renders the board's detail-level switcher as HTML: two buttons for the minimal and compact
 * levels, a dropdown button for the detailed and TV contrast levels, and a script that attaches
 * localized tooltips to the three buttons. The detailLevel field, set through
 * DetailLevelToolbarBuilder, holds the level in use and decides which button is marked pressed and
 * which dropdown entry gets a check mark. Callers create a builder, set the level, and pass it to
 * build(); render() then supplies doRenderDetailLevelToolbar as the body to BaseTemplate.render.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class DetailLevelToolbarTemplate extends BaseTemplate {
  /**
   * Current detail level, compared with the AgileUserProfileImpl DETAIL_LEVEL constants; the int
   * default of 0 applies when the builder never sets it.
   */
  private int detailLevel;

  protected DetailLevelToolbarTemplate() {
  }

  protected void init(DetailLevelToolbarBuilder builder) {
    super.init(builder);
  }

  /**
   * Every button and menu link carries a dl attribute holding the level it selects. All of them
   * share the sb-change-dl-btn class that the script below queries.
   */
  private final void doRenderDetailLevelToolbar(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/DetailLevelToolbarTemplate", "doRenderDetailLevelToolbar"));
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"ring-btn-group\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button dl=\"");
    builderContext.append(HtmlStringUtil.html(AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL));
    builderContext.append("\" class=\"ring-btn btn_narrow sb-change-dl-btn ");
    // Only the button whose level equals detailLevel gets sb-btn-pressed; for any other value the
    // class list ends with a trailing space and nothing more.
    builderContext.append((detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL ? "sb-btn-pressed" : ""));
    builderContext.append("\"><span class=\"sb-toolbar-ico sb-view-title font-icon icon-title\"></span></button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button dl=\"");
    builderContext.append(HtmlStringUtil.html(AgileUserProfileImpl.DETAIL_LEVEL_COMPACT));
    builderContext.append("\" class=\"ring-btn btn_narrow sb-change-dl-btn ");
    builderContext.append((detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_COMPACT ? "sb-btn-pressed" : ""));
    builderContext.append("\"><span class=\"sb-toolbar-ico sb-view-regular font-icon icon-regular\"></span></button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"viewSelector\" class=\"ring-btn ring-btn-group__last btn_narrow sb-change-dl-btn ");
    // The dropdown button stands for both the detailed and TV contrast levels, so it is pressed
    // when either is current. For example, detailLevel equal to DETAIL_LEVEL_TV_CONTRAST presses
    // this button and neither of the first two.
    builderContext.append(((detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_DETAILED || detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST) ? "sb-btn-pressed" : ""));
    builderContext.append("\"><span class=\"sb-toolbar-ico sb-view-full-dropdown font-icon icon-caret-down\"></span></button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a href=\"#\" dl=\"");
    builderContext.append(HtmlStringUtil.html(AgileUserProfileImpl.DETAIL_LEVEL_DETAILED));
    builderContext.append("\" class=\"sb-change-dl-btn sb-change-dl-btn-sub\">");
    // A leading span goes into both dropdown entries only when the current level is one of the two
    // dropdown levels, and only the entry matching that level gets the check-mark class. With a
    // minimal or compact level, neither entry has a span.
    if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST || detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
      builderContext.append("<span");
      if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
        builderContext.append(" class=\"check-mark\"");
      }
      builderContext.append(">&nbsp;</span>");
    }
    builderContext.append("");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("DetailLevelToolbar.Width_description", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a href=\"#\" dl=\"");
    builderContext.append(HtmlStringUtil.html(AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST));
    builderContext.append("\" class=\"sb-change-dl-btn sb-change-dl-btn-sub\">");
    if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST || detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
      builderContext.append("<span");
      if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST) {
        builderContext.append(" class=\"check-mark\"");
      }
      builderContext.append(">&nbsp;</span>");
    }
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("DetailLevelToolbar.TV_Darcula_style", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The tooltips are bound by position: eq(0), eq(1) and eq(2) take the first three elements
    // with sb-change-dl-btn in document order. These are the minimal, compact and dropdown buttons
    // as long as no earlier element on the page uses that class; the two dropdown links follow at
    // positions 3 and 4 and get no tooltip.
    builderContext.append("var buttons = $(\".sb-change-dl-btn\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip(buttons.eq(0), \"");
    // Each tooltip text goes through JsStringUtil.stringLiteral because it is placed between the
    // double quotes of a JavaScript string literal, not into HTML text.
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DetailLevelToolbar.Minimal_view", new Object[]{})));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip(buttons.eq(1), \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DetailLevelToolbar.Compact_view", new Object[]{})));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip(buttons.eq(2), \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DetailLevelToolbar.Detailed_view", new Object[]{})));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // Closes the increaseIndent opened after the group's opening div; together with the paired
    // changes above, this restores the indent level the toolbar started at.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Hands BaseTemplate.render an anonymous IRenderable whose body draws the switcher, forwarding
   * this call's callback as the inheritor argument.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/DetailLevelToolbarTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderDetailLevelToolbar(builderContext, callback);
      }
    });
  }

  /**
   * Needs a builder from DetailLevelToolbarBuilder.create(); a builder of another type fails one
   * of the two casts with ClassCastException.
   */
  public static DetailLevelToolbarTemplate build(BaseTemplate.Builder builder) {
    DetailLevelToolbarTemplate template = (DetailLevelToolbarTemplate) builder.template;
    template.init((DetailLevelToolbarBuilder) builder);
    return template;
  }


  public static class DetailLevelToolbarBuilder extends BaseTemplate.Builder {
    protected DetailLevelToolbarBuilder(DetailLevelToolbarTemplate template) {
      super(template);
    }

    /**
     * Stores the level on the wrapped template. Call it before render, since the pressed and
     * check-mark states are worked out only while rendering.
     */
    public DetailLevelToolbarBuilder detailLevel(int value) {
      ((DetailLevelToolbarTemplate) this.template).detailLevel = value;
      return this;
    }

    /**
     * Creates a new template together with the builder that fills it.
     */
    public static DetailLevelToolbarBuilder create() {
      return new DetailLevelToolbarBuilder(new DetailLevelToolbarTemplate());
    }
  }
}
