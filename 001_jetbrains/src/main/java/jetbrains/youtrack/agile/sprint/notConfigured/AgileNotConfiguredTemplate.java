/*
 * Renders the page body shown when the user has no agile board, inside the shared agile layout. A
 * builder from create() holds a fresh template. build() runs init, which localizes the page title
 * and hands the query to the layout. On render, the layout gets a callback that writes a div.
 * Inside it, the callback picks one of three nested templates, or a license notice, from the
 * license state, the projects the user may create boards for, and the create-project permission.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.UserExt;
import jetbrains.youtrack.agile.common.ui.AgileLayoutTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgileNotConfiguredTemplate extends AgileLayoutTemplate {
  /**
   * Search query handed to the layout during init; it stays null unless the builder's query() set
   * it.
   */
  private String query = null;

  protected AgileNotConfiguredTemplate() {
  }

  protected void init(AgileNotConfiguredTemplate.AgileNotConfiguredBuilder builder) {
    // Title and query go onto the builder before super.init, so the layout's init already sees
    // both values.
    builder.title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileNotConfigured.Agile_is_not_configured", new Object[0])).query(query);
    super.init(builder);
  }

  /**
   * The body is a single div. increaseIndent and decreaseIndent must stay paired so the closing
   * tag lines up and later output keeps its indent.
   */
  private void doRenderAgileNotConfigured(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/notConfigured/AgileNotConfiguredTemplate", "doRenderAgileNotConfigured"));
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // <div class="sb-noagile">{ ... }</div>
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-noagile\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Traced choice: license off gives the localized license notice. License on with at least one
    // eligible project gives the board-creation prompt. License on, no eligible project and the
    // create-project permission gives the new-project link. Otherwise the user gets the
    // ask-an-admin text.
    if (CharismaLicenseChecker.isAgileEnabled()) {
      // no project is available for a new agile board
      if (QueryOperations.isEmpty(UserExt.canCreateAgileForProjects(CurrentUserResidence.getResident()))) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident())) {
          BaseTemplate.include(CanCreateProjectTemplate.build(CanCreateProjectTemplate.CanCreateProjectBuilder.create()), builderContext);
        } else {
          BaseTemplate.include(CannotCreateProjectTemplate.build(CannotCreateProjectTemplate.CannotCreateProjectBuilder.create()), builderContext);
        }
      } else {
        BaseTemplate.include(CanCreateAgileTemplate.build(CanCreateAgileTemplate.CanCreateAgileBuilder.create()), builderContext);
      }
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileNotConfigured.Agile_is_not_available_for_your_license", builderContext, new Object[0]);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/notConfigured/AgileNotConfiguredTemplate", "render"));
    }
    // The body is not written here. It is wrapped in a callback, and the layout decides where in
    // its own markup to run it.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignored) {
        doRenderAgileNotConfigured(builderContext, callback);
      }
    });
  }

  public static AgileNotConfiguredTemplate build(Builder builder) {
    // Needs a builder made by AgileNotConfiguredBuilder.create(); a builder holding another
    // template type fails this cast with ClassCastException.
    AgileNotConfiguredTemplate result = (AgileNotConfiguredTemplate) builder.template;
    result.init((AgileNotConfiguredTemplate.AgileNotConfiguredBuilder) builder);
    return result;
  }

  public static class AgileNotConfiguredBuilder extends AgileLayoutTemplate.AgileLayoutBuilder {
    protected AgileNotConfiguredBuilder(AgileNotConfiguredTemplate template) {
      super(template);
    }

    @Override
    public AgileNotConfiguredTemplate.AgileNotConfiguredBuilder query(String value) {
      ((AgileNotConfiguredTemplate) this.template).query = value;
      return this;
    }

    public static AgileNotConfiguredTemplate.AgileNotConfiguredBuilder create() {
      return new AgileNotConfiguredTemplate.AgileNotConfiguredBuilder(new AgileNotConfiguredTemplate());
    }
  }
}
