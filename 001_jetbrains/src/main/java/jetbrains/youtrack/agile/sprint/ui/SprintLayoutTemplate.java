/*
 * Lays out a sprint page on top of AgileLayoutTemplate. It adds a "darcula" body class at the
 * TV-contrast detail level, then renders the agile navigation, the sprint toolbar, a hidden
 * settings container, the settings dialog when the current user qualifies, and a content area that
 * wraps the caller's markup after an exit-fullscreen link. The builder's sprint, detailLevel, tab
 * and bodyRootCss values feed both init and rendering, so they must be set before build, where
 * init runs.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.UserExt;
import jetbrains.youtrack.agile.common.ui.AgileLayoutTemplate;
import jetbrains.youtrack.agile.common.ui.AgileNavigationTemplate;
import jetbrains.youtrack.agile.settings.AgileMainSettingsDialogTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SprintLayoutTemplate extends AgileLayoutTemplate {
  /**
   * Sprint whose agile drives the navigation and the settings check. Unlike the other fields it is
   * public.
   */
  public Entity sprint;
  /**
   * Compared with AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST to choose the body class, and
   * passed on to the sprint toolbar.
   */
  private int detailLevel;
  private SprintTab tab;
  private String bodyRootCss;

  protected SprintLayoutTemplate() {
    super();
  }

  protected void init(SprintLayoutBuilder builder) {
    // Null bodyRootCss counts as empty, and "darcula" is added only at the TV-contrast level, with
    // a space only when the root class is non-empty. Examples: null at TV contrast gives
    // "darcula", "board" at TV contrast gives "board darcula", and "board" at any other level
    // gives "board". The value is stored on the builder before super.init receives it.
    builder.bodyCss((bodyRootCss != null ? bodyRootCss : "") + (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST ? (bodyRootCss != null && bodyRootCss.length() > 0 ? " darcula" : "darcula") : ""));
    super.init(builder);
  }

  private final void doRenderSprintLayout(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // Both appends write empty strings, so these steps emit only indentation and line breaks.
    builderContext.appendIndent();
    builderContext.append("" +
        ""
    );
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(
      "" +
        ""
    );
    builderContext.appendNewLine();
    // Navigation gets the sprint's agile and the inherited query. The toolbar gets the sprint,
    // detail level, query and tab, so both render from the same state.
    BaseTemplate.include(AgileNavigationTemplate.build(AgileNavigationTemplate.AgileNavigationBuilder.create().agile(AssociationSemantics.getToOne(sprint, "agile")).query(query)), builderContext);
    BaseTemplate.include(SprintToolbarTemplate.build(SprintToolbarTemplate.SprintToolbarBuilder.create().sprint(sprint).detailLevel(detailLevel).query(query).tab(tab)), builderContext);
    builderContext.appendIndent();
    // Empty hidden container with id agileSettings, written whether or not the dialog below is
    // included.
    builderContext.append("<div style=\"display: none\" id=\"agileSettings\"></div>");
    builderContext.appendNewLine();
    // The dialog is included when the current resident can create agiles for at least one project
    // or can update this sprint's agile settings; either one is enough.
    if (!QueryOperations.isEmpty(UserExt.canCreateAgileForProjects(CurrentUserResidence.getResident())) || ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).canUpdateAgileSettings(AssociationSemantics.getToOne(sprint, "agile"))) {
      BaseTemplate.include(AgileMainSettingsDialogTemplate.build(AgileMainSettingsDialogTemplate.AgileMainSettingsDialogBuilder.create()), builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"sprintLayoutContent\" class=\"clearfix\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The href is a no-op javascript URL, so clicking the link navigates nowhere. Its title
    // attribute is the HTML-escaped localized text.
    builderContext.append("<a id=\"fullscreenOff\" class=\"sb-fullscreenmode-exit\" href=\"javascript:void(0)\" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintLayout.Exit_fullscreen_mode")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico sb-fullscr-ico font-icon icon-resize-small\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Includes the caller's callback, which render passes in as inheritor, so the page body lands
    // inside sprintLayoutContent after the exit link.
    BaseTemplate.include(inheritor, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderSprintLayout(builderContext, callback);
      }
    });
  }

  /**
   * The builder must come from SprintLayoutBuilder.create(), or the casts throw
   * ClassCastException. init then derives the body class from values already set.
   */
  public static SprintLayoutTemplate build(Builder builder) {
    final SprintLayoutTemplate template = (SprintLayoutTemplate) builder.template;
    template.init((SprintLayoutBuilder) builder);
    return template;
  }

  public static class SprintLayoutBuilder extends AgileLayoutBuilder {
    protected SprintLayoutBuilder(SprintLayoutTemplate template) {
      super(template);
    }

    public SprintLayoutBuilder sprint(Entity value) {
      ((SprintLayoutTemplate) template).sprint = value;
      return this;
    }

    public SprintLayoutBuilder detailLevel(int value) {
      ((SprintLayoutTemplate) template).detailLevel = value;
      return this;
    }

    public SprintLayoutBuilder tab(SprintTab value) {
      ((SprintLayoutTemplate) template).tab = value;
      return this;
    }

    /**
     * Root body class, combined with the darcula class in init, so it must be set before build.
     */
    public SprintLayoutBuilder bodyRootCss(String value) {
      ((SprintLayoutTemplate) template).bodyRootCss = value;
      return this;
    }

    public static SprintLayoutBuilder create() {
      return new SprintLayoutBuilder(new SprintLayoutTemplate());
    }
  }
}
