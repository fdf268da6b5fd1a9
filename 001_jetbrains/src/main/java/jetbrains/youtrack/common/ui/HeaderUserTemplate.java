/*
 * Renders the current user's part of the header, choosing the markup by whether the current
 * resident is a guest. A guest gets a guest label and a log-in link, plus an "or" and a sign-up
 * link when UserImpl.canBeCreated() holds. Other users get a menu button labelled with their full
 * name, a two-entry list (profile and log out) and an inline script that wires up the log-out
 * entry and the menu. HeaderUserBuilder.create pairs a fresh template with its builder, build
 * initialises it, and render defers to doRenderHeaderUser.
 */
package jetbrains.youtrack.common.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class HeaderUserTemplate extends BaseTemplate {


  protected HeaderUserTemplate() {
    // Do nothing, use HeaderUserBuilder.create() for creating instance of this template
  }

  protected void init(HeaderUserBuilder builder) {
    super.init(builder);
  }

  /**
   * Visible text is fetched from the localizer bean by message key at each use and passed through
   * HtmlStringUtil.html. URLs from the authentication manager go through the same call before they
   * are placed in href attributes.
   */
  private void doRenderHeaderUser(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Guest", new Object[0])));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogIn", new Object[0])));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // The sign-up offer appears only when UserImpl.canBeCreated() is true; otherwise the guest
      // sees just the label and the first link.
      if (UserImpl.canBeCreated()) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.or", new Object[0])));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getRegistrationUrl()));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.SignUp", new Object[0])));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    } else {
      // This branch has seven increaseIndent and seven decreaseIndent calls, so the context leaves
      // at its starting depth; keep them paired when editing the nested tags.
      builderContext.appendIndent();
      // The id userMenu is the hook the emitted script hands to Webr.component.Menu, so the two
      // must stay in step.
      builderContext.append("<a class=\"jt-menu-button\" id=\"userMenu\" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Full names longer than 50 characters are cut and followed by an ellipsis
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "fullName", String.class, null)).length() > 50 ? StringUtils.substring(((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "fullName", String.class, null)), 0, 50) + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderUser.dots2", new Object[0]) : ((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "fullName", String.class, null))));
      builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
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
      builderContext.append("<a href=\"");
      // The profile entry links to the User template, built by UrlUtil with the userLogin
      // parameter name and no query parameters.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[0])));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Profile", new Object[0])));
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
      // On its own this link does nothing: href is "#" and onclick returns false, so the page
      // neither navigates nor jumps. The real action is the click handler that the script below
      // binds through the id userLogout.
      builderContext.append("<a id=\"userLogout\" href=\"#\" onclick=\"return false;\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogOut", new Object[0])));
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
      // The jQuery ready wrapper defers binding until the document is loaded, so #userLogout and
      // #userMenu exist when they are looked up.
      builderContext.append("$(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("$(\"#userLogout\").click(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("//TODO: move to header.js or something");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Sends a POST to userInternal/logout with the current page address as the location query
      // parameter. The redirect runs only in the done callback, after that call has completed.
      builderContext.append("new Webr.rest.Client(Webr.Event.rootUrl, Ajax.ajaxSettings()).resource({p: [\"userInternal\"]}).method(\"post\", {p: [\"userInternal\", \"logout\"], q: {location: window.location.href}}).call({p: [\"userInternal\", \"logout\"]}).done(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("window.location.replace(\"");
      // The logout URL is escaped with JsStringUtil.stringLiteral, because here it sits inside a
      // JavaScript string literal rather than an HTML attribute. location.replace swaps the
      // current history entry, so the page being left is not kept in history.
      builderContext.append(JsStringUtil.stringLiteral(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Attaches menu behaviour to the #userMenu button written above.
      builderContext.append("new Webr.component.Menu(\"#userMenu\", true);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {

    // The callback becomes the inheritor argument of doRenderHeaderUser, and the renderable passed
    // in by the base class is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderHeaderUser(builderContext, callback);
      }
    });
  }

  /**
   * Returns the builder's own template after init; a builder of any other type fails the cast with
   * ClassCastException.
   */
  public static HeaderUserTemplate build(Builder builder) {
    HeaderUserTemplate template = (HeaderUserTemplate) builder.template;
    template.init((HeaderUserBuilder) builder);
    return template;
  }

  /**
   * Has no setters, because this template takes no parameters; create and build are all a caller
   * needs.
   */
  public static class HeaderUserBuilder extends Builder {

    protected HeaderUserBuilder(HeaderUserTemplate template) {
      super(template);
    }

    public static HeaderUserBuilder create() {
      return new HeaderUserBuilder(new HeaderUserTemplate());
    }
  }


}
