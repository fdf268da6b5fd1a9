/*
 * Writes an anchor that opens the board help dialog through an inline onclick, with an icon span
 * and a localized label inside it. Only users who are not guests get this markup. A template comes
 * from HeaderBoardNavigatorBuilder.create(); the static build runs init on it and returns it, and
 * render then gives the base class a callback that writes the markup.
 */
package jetbrains.youtrack.agile.common.ui;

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

public class HeaderBoardNavigatorTemplate extends BaseTemplate {

  /**
   * Protected, so instances are made by the nested builder's create, which pairs each template
   * with its own builder.
   */
  protected HeaderBoardNavigatorTemplate() {

  }

  protected void init(HeaderBoardNavigatorTemplate.HeaderBoardNavigatorBuilder builder) {
    super.init(builder);
  }

  // html render
  private final void doRenderHeaderBoardNavigator(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/HeaderBoardNavigatorTemplate", "doRenderHeaderBoardNavigator"));
    }
    // The current resident is passed both to resolve the user object and to the guest check.
    // Guests skip the whole block, so the method writes no markup and no whitespace for them.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<a id=\"showAgileBoardNavigator\" class=\"sb-boardnav administration-menu agile-board-nav\" onclick=\"agileBoardHelpDialog.show();\" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      // This pairs with the decrease after the label, so the icon and label sit one level inside
      // the anchor. Dropping either side shifts the indentation of everything written later.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-boardnav-ico\"></span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderBoardNavigator.Board_Navigator", builderContext, new Object[0]);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  /**
   * The base render gets a wrapper whose callback calls doRenderHeaderBoardNavigator with the
   * given callback as its inheritor, so the base class decides when the markup is produced.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/HeaderBoardNavigatorTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        HeaderBoardNavigatorTemplate.this.doRenderHeaderBoardNavigator(builderContext, callback);
      }
    });
  }

  /**
   * Expects a builder from HeaderBoardNavigatorBuilder.create(); any other builder or template
   * type fails the casts with a ClassCastException.
   */
  public static HeaderBoardNavigatorTemplate build(BaseTemplate.Builder builder) {
    HeaderBoardNavigatorTemplate template = (HeaderBoardNavigatorTemplate)builder.template;
    template.init((HeaderBoardNavigatorTemplate.HeaderBoardNavigatorBuilder)builder);
    return template;
  }

  public static class HeaderBoardNavigatorBuilder extends BaseTemplate.Builder{

    protected HeaderBoardNavigatorBuilder(HeaderBoardNavigatorTemplate template) {
      super(template);
    }

    public static HeaderBoardNavigatorTemplate.HeaderBoardNavigatorBuilder create() {
      return new HeaderBoardNavigatorTemplate.HeaderBoardNavigatorBuilder(new HeaderBoardNavigatorTemplate());
    }
  }
}
