/*
 * Renders the header's administration link for the current user, or nothing. A check on admin UI
 * access gates all output. Inside it, a chain of permission checks picks one landing page, testing
 * projects, users, groups, roles and application settings in that order, and only the first
 * permission the user holds yields a link. Each check resolves the current user again through
 * DnqUtils from CurrentUserResidence. All five branches write the same anchor with the same
 * HTML-escaped localized label and differ only in the target page. The template takes no
 * parameters, is obtained through HeaderAdministrationBuilder.create() and build(), and render
 * delegates to doRenderHeaderAdministration.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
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
import webr.framework.url.UrlUtil;

public class HeaderAdministrationTemplate extends BaseTemplate {
  protected HeaderAdministrationTemplate() {
  }

  protected void init(HeaderAdministrationBuilder builder) {
    super.init(builder);
  }

  /**
   * Output is at most one anchor line. A user without admin UI access, or with it but holding none
   * of the five permissions, gets empty output.
   */
  private final void doRenderHeaderAdministration(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/HeaderAdministrationTemplate" + "." + "doRenderHeaderAdministration" + " must not be null");
    }
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessAdminUI(CurrentUserResidence.getResident())) {
      // Order decides the target. A user holding READ_USER and READ_ROLE but not READ_PROJECT is
      // sent to Users, because that branch is reached first; reordering the branches changes where
      // such users land.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"administration-menu\" href=\"");
        // The href is the URI returned by UrlUtil for the named page. The label that follows is
        // escaped with HtmlStringUtil because it sits in element content.
        builderContext.append(UrlUtil.getHtmlTemplateUri("Projects", ""));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Administration")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"administration-menu\" href=\"");
        // Unlike the other branches, the Users URI is requested with groupName as its second
        // argument instead of an empty string.
        builderContext.append(UrlUtil.getHtmlTemplateUri("Users", "groupName"));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Administration")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"administration-menu\" href=\"");
        builderContext.append(UrlUtil.getHtmlTemplateUri("Groups", ""));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Administration")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"administration-menu\" href=\"");
        builderContext.append(UrlUtil.getHtmlTemplateUri("Roles", ""));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Administration")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"administration-menu\" href=\"");
        builderContext.append(UrlUtil.getHtmlTemplateUri("Settings", ""));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.Administration")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Rejects a null context, then gives the base class a wrapper that calls
   * doRenderHeaderAdministration with the context it receives.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/HeaderAdministrationTemplate" + "." + "render" + " must not be null");
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        HeaderAdministrationTemplate.this.doRenderHeaderAdministration(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template to this class and runs init; a builder from another template
   * fails the cast with ClassCastException.
   */
  public static HeaderAdministrationTemplate build(BaseTemplate.Builder builder) {
    HeaderAdministrationTemplate template = (HeaderAdministrationTemplate)builder.template;
    template.init((HeaderAdministrationBuilder)builder);
    return template;
  }



  /**
   * Has no setters because the link depends only on the current user. create() builds a fresh
   * template for each use.
   */
  public static class HeaderAdministrationBuilder extends BaseTemplate.Builder {
    protected HeaderAdministrationBuilder(HeaderAdministrationTemplate template) {
      super(template);
    }

    public static HeaderAdministrationBuilder create() {
      return new HeaderAdministrationBuilder(new HeaderAdministrationTemplate());
    }
  }
}
