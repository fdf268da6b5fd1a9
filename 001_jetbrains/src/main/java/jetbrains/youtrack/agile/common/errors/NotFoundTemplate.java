/*
 * Renders the body of the not-found page inside the ErrorLayoutTemplate layout. The body has a
 * heading whose wording depends on whether a user is signed in, the shared paragraph from
 * ReloginMessageTemplate, and a Back button. NotFoundBuilder.create() followed by build() runs
 * init, which sets the localized title. render passes the body writer to the layout as a callback.
 */
package jetbrains.youtrack.agile.common.errors;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class NotFoundTemplate extends ErrorLayoutTemplate {
  protected NotFoundTemplate() {
  }

  /**
   * The title is placed on the builder before ErrorLayoutTemplate.init reads from it.
   */
  protected void init(NotFoundTemplate.NotFoundBuilder builder) {
    builder.title(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotFound.not_found", new Object[0]));
    super.init(builder);
  }

  private final void doRenderNotFound(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // A null context is rejected with IllegalArgumentException before anything is written.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/NotFoundTemplate", "doRenderNotFound"));
    }
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A null resident from CurrentUserResidence counts as not logged in. The other branch looks up
    // the resident's User instance, passes its visible name through HtmlStringUtil.html, and
    // supplies it as placeholder {0}. The localizer writes the message straight into the context.
    if (EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NotFound.This_page_was_not_found_You_are_not_logged_in", builderContext, new Object[0]);
    } else {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NotFound.This_page_was_not_found_You_are_logged_in_as_{0}", builderContext, new Object[]{HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()))});
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    // Builds and includes a fresh ReloginMessageTemplate with default labels on each render. Its
    // labels and its login check are therefore evaluated at this point.
    BaseTemplate.include(ReloginMessageTemplate.build(ReloginMessageTemplate.ReloginMessageBuilder.create()), builderContext);
    builderContext.appendIndent();
    builderContext.append("<button ");
    builderContext.append("class=\"sb-btn-default\"");
    builderContext.append(">");
    // localizedMsg returns plain text, so the label passes through HtmlStringUtil.html before
    // being appended.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/NotFoundTemplate", "render"));
    }
    // The anonymous renderer ignores the IRenderable it receives and forwards render's callback to
    // doRenderNotFound.
    super.render(builderContext, (new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        NotFoundTemplate.this.doRenderNotFound(builderContext, callback);
      }
    }));
  }

  /**
   * Requires a builder made by NotFoundBuilder.create(); any other builder fails the casts with
   * ClassCastException.
   */
  public static NotFoundTemplate build(BaseTemplate.Builder builder) {
    NotFoundTemplate newtemplate = ((NotFoundTemplate)builder.template);
    newtemplate.init(((NotFoundTemplate.NotFoundBuilder)builder));
    return newtemplate;
  }

  public static class NotFoundBuilder extends ErrorLayoutTemplate.ErrorLayoutBuilder {
    protected NotFoundBuilder(NotFoundTemplate template) {
      super(template);
    }

    /**
     * Creates a fresh template and its builder; hand the result to build() to run init.
     */
    public static NotFoundTemplate.NotFoundBuilder create() {
      return new NotFoundTemplate.NotFoundBuilder(new NotFoundTemplate());
    }
  }
}
