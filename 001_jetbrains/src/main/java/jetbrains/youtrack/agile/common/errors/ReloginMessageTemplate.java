/*
 * Renders one paragraph telling the user to sign in again, go to the issues, or contact an
 * administrator. The wording is chosen by whether CurrentUserResidence reports a signed-in user.
 * The two link texts live in fields filled from the localizer when the template is constructed;
 * the builder can replace them, and they are read only when rendering runs. The localizer receives
 * callbacks for the links, each of which writes an anchor into the context it is given.
 * NotFoundTemplate and UnauthorizedTemplate include it with the default labels.
 */
package jetbrains.youtrack.agile.common.errors;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReloginMessageTemplate extends BaseTemplate {
  /**
   * Initialised from the localizer bean when the template object is constructed, that is inside
   * ReloginMessageBuilder.create(), so the bean must be available then. The builder's reloginLabel
   * setter overwrites it.
   */
  private String reloginLabel = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ReloginMessage.relogin", new Object[0]);
  /**
   * Same lifecycle as reloginLabel, and overwritten by the issuesLabel setter.
   */
  private String issuesLabel = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ReloginMessage.issues", new Object[0]);

  protected ReloginMessageTemplate() {
  }

  /**
   * Adds no settings of its own and delegates everything to BaseTemplate.init.
   */
  protected void init(ReloginMessageBuilder builder) {
    super.init(builder);
  }

  private final void doRenderReloginMessage(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      // A null context is rejected with IllegalArgumentException before the paragraph is opened.
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/ReloginMessageTemplate", "doRenderReloginMessage"));
    }
    builderContext.appendIndent();
    builderContext.append("<p ");
    builderContext.append("class=\"error-text\"");
    builderContext.append(">");
    // A null resident selects the signed-out message with two arguments, the relogin and issues
    // link writers. The signed-in message adds the user's visible name, passed through
    // HtmlStringUtil.html, as a third argument at index 2, which lines up with the {2} in its key.
    if (EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ReloginMessage.Try_to_{relogin}_go_to_{issues}_not_logged_in_or_contact_your_system_administrator", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
            // Each callback appends an anchor whose text is the label passed through
            // HtmlStringUtil.html. It reads the field at call time, so labels changed through the
            // builder take effect.
            @Override
            public void invoke(TemplateBuilderContext builderContext) {
              builderContext.append("<a>");
              builderContext.append(HtmlStringUtil.html(ReloginMessageTemplate.this.reloginLabel));
              builderContext.append("</a>");
            }
          }, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
            @Override
            public void invoke(TemplateBuilderContext builderContext) {
              builderContext.append("<a>");
              builderContext.append(HtmlStringUtil.html(ReloginMessageTemplate.this.issuesLabel));
              builderContext.append("</a>");
            }
          }});
    } else {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ReloginMessage.Try_to_{relogin}_go_to_{issues}_logged_in_as_{2}_or_contact_your_system_administrator", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
            // The signed-in branch uses the same pair of link writers as the signed-out branch,
            // followed by the visible name.
            @Override
            public void invoke(TemplateBuilderContext builderContext) {
              builderContext.append("<a>");
              builderContext.append(HtmlStringUtil.html(ReloginMessageTemplate.this.reloginLabel));
              builderContext.append("</a>");
            }
          }, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
            @Override
            public void invoke(TemplateBuilderContext builderContext) {
              builderContext.append("<a>");
              builderContext.append(HtmlStringUtil.html(ReloginMessageTemplate.this.issuesLabel));
              builderContext.append("</a>");
            }
          }, HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()))});
    }
    // The paragraph is closed here in both branches, after the localizer has written the message
    // and links.
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/ReloginMessageTemplate", "render"));
    }
    // Forwards render's callback to doRenderReloginMessage and ignores the IRenderable the wrapper
    // itself is called with.
    super.render(builderContext, (new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        ReloginMessageTemplate.this.doRenderReloginMessage(builderContext, callback);
      }
    }));
  }

  /**
   * Casts builder.template and the builder, so only a builder from ReloginMessageBuilder.create()
   * works here. init simply forwards to BaseTemplate.
   */
  public static ReloginMessageTemplate build(BaseTemplate.Builder builder) {
    ReloginMessageTemplate newtemplate = ((ReloginMessageTemplate)builder.template);
    newtemplate.init(((ReloginMessageTemplate.ReloginMessageBuilder)builder));
    return newtemplate;
  }

  /**
   * The setters write straight into the template's label fields and return this for chaining.
   * Because the fields are read during rendering, a setter call made after build() still changes
   * the output.
   */
  public static class ReloginMessageBuilder extends BaseTemplate.Builder {
    protected ReloginMessageBuilder(ReloginMessageTemplate template) {
      super(template);
    }

    public ReloginMessageTemplate.ReloginMessageBuilder reloginLabel(String value) {
      ((ReloginMessageTemplate)this.template).reloginLabel = value;
      return this;
    }

    public ReloginMessageTemplate.ReloginMessageBuilder issuesLabel(String value) {
      ((ReloginMessageTemplate)this.template).issuesLabel = value;
      return this;
    }

    /**
     * Constructing the template loads both default labels from the localizer; the new builder then
     * wraps that template.
     */
    public static ReloginMessageTemplate.ReloginMessageBuilder create() {
      return new ReloginMessageTemplate.ReloginMessageBuilder(new ReloginMessageTemplate());
    }
  }
}
