/*
 * Builds, on the server, an HTML script block that sets up the page header and menus in the
 * browser, and then optionally includes one extra template after it. HeaderNewBuilder.create makes
 * a blank template. The builder setters write folder, query, currentView and additionalMenuItem
 * straight into it, and build runs init. When render is called, the base template calls back into
 * doRenderHeaderNew, which writes the script text line by line. Values known only on the server,
 * such as permissions, configuration flags, localized labels and URLs, are written into the text
 * as JavaScript literals. The browser code then combines them into a config object and passes it
 * to agile.RingAgileController.
 */
package jetbrains.youtrack.common.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.UserExt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;
import webr.framework.url.UrlUtil;

/**
 * Holds the four header inputs. Its builder must set them before render runs, because
 * doRenderHeaderNew reads them while it writes the script.
 */
public class HeaderNewTemplate extends BaseTemplate {

  /**
   * The folder used to build the issues link and the view's menu items JSON, together with query.
   */
  private Entity folder;
  /**
   * The search query paired with folder when the issues URL and the view items are built.
   */
  private String query;
  /**
   * The view the header is rendered for. It must be set before rendering, because
   * doRenderHeaderNew calls getItemsAsJsonString on it without a null check. Comparing it with
   * View.AGILE decides whether the board navigator entry has a value.
   */
  private View currentView;
  /**
   * An optional template written right after the closing script tag. When it is null, nothing
   * extra is rendered.
   */
  private BaseTemplate additionalMenuItem;

  /**
   * Protected so that instances come from HeaderNewBuilder.create, not from outside callers.
   */
  protected HeaderNewTemplate() {
  }

  /**
   * Only passes the builder to the base init. The fields have already been set on this instance by
   * the builder setters.
   */
  protected void init(HeaderNewBuilder builder) {
    super.init(builder);
  }

  /**
   * Each Java block marked "// if" always runs. The condition is written into the JavaScript as a
   * literal true or false, so both branches are always emitted and the browser picks one. Every
   * increaseIndent is paired with a decreaseIndent so the indentation in the output stays
   * balanced.
   */
  private void doRenderHeaderNew(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // userOption is an immediately invoked function that returns one object. Its items array later
    // becomes the header's personal links and the right-hand appNavUser entry.
    builderContext.append("var userOption = (function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var user = {\"items\": []};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!");
    // If showRingStripe is true, the emitted test is "if (!true)", so the label, class, caret and
    // url fields are not set in the browser.
    builderContext.append(Boolean.toString(ConfigurationUtil.showRingStripe()));
    { // if
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("user['label'] = \"");
      builderContext.append(JsStringUtil.stringLiteral(View.getUserVisibleName()));
      builderContext.append("\";");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("user['className'] = \"yt-header__user-toggle\";");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("user['typeAfter'] = \"caret-down\";");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("user['url'] = \"#\";");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!");
    // The guest check on the current resident is written in as a literal. A non-guest gets a
    // Profile link, while a guest gets a Sign Up link only when UserImpl.canBeCreated is true.
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())));
    { // if
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("user['items'].push({\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Profile")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("User", "userLogin")));
      builderContext.append("\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // The sign-up branch runs only in the browser's else path, so a guest without registration
      // rights gets neither Profile nor Sign Up.
      builderContext.append("} else if (");
      builderContext.append(Boolean.toString(UserImpl.canBeCreated()));
      { // if
        builderContext.append(") {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("user['items'].push({\"label\": \"");
        builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.SignUp")));
        builderContext.append("\", \"url\": \"");
        builderContext.append(JsStringUtil.stringLiteral(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getRegistrationUrl()));
        builderContext.append("\", \"className\": \"yt-header__signin-link\"});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
      }
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This item is pushed outside both branches, so every user, guest or not, gets it as the last
    // entry in userOption.items.
    builderContext.append("user['items'].push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(View.getUserLoginActionTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(View.getHackLogoutWithSideEffect()));
    builderContext.append("\", \"className\": \"yt-header__login-link\"});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return user;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("})();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // config collects everything for the header controller: serviceId, the optional header block,
    // the left and right menus, and two callback methods.
    builderContext.append("var config = {serviceId: \"");
    // The serviceId is read as a String property of the ringSettings entity, with null passed as
    // the default argument.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "serviceId", String.class, null)));
    builderContext.append("\", header: ");
    // The ternary runs in the browser on a literal. For example, with showRingStripe true the
    // header becomes an object with the user name and userOption items, and with false it becomes
    // null.
    builderContext.append(Boolean.toString(ConfigurationUtil.showRingStripe()));
    builderContext.append(" ?{\"user\": {\"name\": \"");
    builderContext.append(JsStringUtil.stringLiteral(View.getUserVisibleName()));
    // getPluginItems gets three arguments: an object with the logo, issues and create entries, the
    // current view's items as a JSON string, and the create entry again as a separate object.
    builderContext.append("\"}, \"personalLinks\": userOption['items']} :null, menu: {\"left\": agile.RingAgileController.getPluginItems({\"appNavLogo\": {\"image\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName")));
    builderContext.append("\", \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Dashboard")));
    builderContext.append("\"}, \"appNavIssues\": {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
    builderContext.append("\", \"url\": \"");
    // The issues link comes from SpecialFolders.getUrl with the same folder and query that the
    // view items receive below.
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(folder, query)));
    builderContext.append("\"}}, \"");
    // The view's items are serialized on the server and written into the script as a quoted
    // string, not as an object literal. The view itself is also passed as the third argument.
    builderContext.append(JsStringUtil.stringLiteral(currentView.getItemsAsJsonString(folder, query, currentView)));
    builderContext.append("\", {\"appNavCreate\": ");
    // The create button entry is filled only when the query of projects where the current user can
    // create agile boards is not empty. Otherwise appNavCreate is undefined.
    builderContext.append(Boolean.toString(!QueryOperations.isEmpty(UserExt.canCreateAgileForProjects(CurrentUserResidence.getResident()))));
    builderContext.append(" ?{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Create")));
    builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__create-btn\" + \" \" + \"yt-sb-header__create-toggle\"} :undefined}), \"right\": {\"appBoardNav\": (");
    // The board navigator gets a value only when currentView is the AGILE constant. Otherwise it
    // is null.
    builderContext.append(Boolean.toString(currentView == View.AGILE));
    builderContext.append(" ?{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.Board_Navigator")));
    builderContext.append("\", \"url\": \"#\", \"className\": \"yt-sb-header__navigator\"} :null), \"appNavUser\": ");
    // With showRingStripe true, this appNavUser is undefined. With false, it holds the user name
    // and a menu with Profile and the login action.
    builderContext.append(Boolean.toString(ConfigurationUtil.showRingStripe()));
    builderContext.append(" ?undefined :{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(View.getUserVisibleName()));
    builderContext.append("\", \"url\": \"#\", \"items\": [{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Profile")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("User", "userLogin")));
    builderContext.append("\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(View.getUserLoginActionTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
    // The logout URL from the authentication manager is used here and again in goToLoginScreen,
    // while the userOption login item uses View.getHackLogoutWithSideEffect.
    builderContext.append("\", \"className\": \"yt-header__login-link\"}], \"className\": \"yt-header__user-toggle\"}, \"appNavUser\": userOption}}, methods: {showShorcuts: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("shortcutsDialog.show();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // goToLoginScreen does not navigate. It only returns the logout URL string for the controller
    // to use.
    builderContext.append("}, goToLoginScreen: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return \"");
    builderContext.append(JsStringUtil.stringLiteral(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}}};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // admin stays null unless at least one permission check below adds an item, so
    // config.menu.right.admin is set only in that case.
    builderContext.append("var admin = null;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var adminItems = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each of the four permission checks is written as a literal and pushes one entry in a fixed
    // order: projects, users, groups, settings. That order decides which URL the cog icon opens.
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident())));
    { // if
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("adminItems.push({\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Projects")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Projects", "")));
      builderContext.append("\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident())));
    { // if
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("adminItems.push({\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Users")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Users", "groupName")));
      builderContext.append("\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())));
    { // if
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("adminItems.push({\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Groups")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Groups", "")));
      builderContext.append("\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())));
    { // if
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("adminItems.push({\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.More")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Settings", "")));
      builderContext.append("\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This block runs only when at least one item was pushed. For example, with zero items,
    // config.menu.right has no admin key.
    builderContext.append("if (adminItems.length > 0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The cog links to the first item's URL. For example, a user with only READ_USER gets a cog
    // that opens the Users page.
    builderContext.append("admin = {\"type\": \"cog\", \"url\": adminItems[0].url, \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Administration")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The items list is attached only when there are two or more entries. A single permission
    // gives a plain cog link with no dropdown.
    builderContext.append("if (adminItems.length > 1) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("admin[\"items\"] = adminItems;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This is set after config was built, so it adds the admin key to the right menu object
    // created in the config literal.
    builderContext.append("config['menu']['right']['admin'] = admin;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The help menu is always added. Its first entry uses javascript:void(0) as the URL and is
    // marked by the yt-header__help-shortcuts class.
    builderContext.append("config['menu']['right']['help'] = {\"type\": \"help\", \"items\": [{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Shortcuts")));
    builderContext.append("\", \"url\": \"javascript:void(0)\", \"className\": \"yt-header__help-shortcuts\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Wiki_help")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
    builderContext.append("\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.FAQ")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(YouTrackInit.FAQ_URL));
    builderContext.append("\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Online_help")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(YouTrackInit.helpBaseUrl));
    builderContext.append("\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Online_demos")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral("http://videos.example/channel/demos"));
    builderContext.append("\"}, (");
    // The last help entry is a real item only when isYoutrackHosted is true. Otherwise the items
    // array ends with a null element.
    builderContext.append(Boolean.toString(ConfigurationUtil.isYoutrackHosted()));
    builderContext.append(" ?{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Events_Maintenance_Calendar")));
    builderContext.append("\", \"url\": \"http://wiki.example/pages/viewpage.action?pageId=46046683\"} :null)]};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The controller is created last, after userOption, config, the admin menu and the help menu
    // are all complete.
    builderContext.append("new agile.RingAgileController(config);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("})();");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // The extra template is included after the script block, so its output follows the header
    // script in the page.
    if ( additionalMenuItem != null ) {
      BaseTemplate.include(additionalMenuItem, builderContext);
      ;
    }
    // Ends the output with an indented empty line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // Passes an anonymous renderer to the base render, which calls it back with the builder
    // context. The header body is written inside that callback.
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderHeaderNew(builderContext, callback);
      }
    });
  }

  /**
   * Finishes a template that a HeaderNewBuilder has filled in, by casting the builder's template
   * and running init. The builder passed in must be a HeaderNewBuilder holding a
   * HeaderNewTemplate, or the casts throw ClassCastException.
   */
  public static HeaderNewTemplate build(Builder builder) {
    final HeaderNewTemplate template = (HeaderNewTemplate) builder.template;
    template.init((HeaderNewBuilder) builder);
    return template;
  }

  /**
   * A fluent builder whose setters write directly into the template fields and return the same
   * builder for chaining.
   */
  public static class HeaderNewBuilder extends Builder {

    protected HeaderNewBuilder(HeaderNewTemplate template) {
      super(template);
    }

    /**
     * Setting a value again before build overwrites it. The last call wins for this setter and the
     * other three.
     */
    public HeaderNewBuilder folder(Entity value) {
      ((HeaderNewTemplate) this.template).folder = value;
      return this;
    }

    public HeaderNewBuilder query(String value) {
      ((HeaderNewTemplate) this.template).query = value;
      return this;
    }

    /**
     * This setter is the one needed before rendering, since a missing view makes doRenderHeaderNew
     * throw a NullPointerException.
     */
    public HeaderNewBuilder currentView(View value) {
      ((HeaderNewTemplate) this.template).currentView = value;
      return this;
    }

    /**
     * Leaving this unset, or passing null, skips the extra include after the script.
     */
    public HeaderNewBuilder additionalMenuItem(BaseTemplate value) {
      ((HeaderNewTemplate) this.template).additionalMenuItem = value;
      return this;
    }

    /**
     * Each call makes a new template, so builders do not share field values. The usual order is
     * create, then setters, then HeaderNewTemplate.build.
     */
    public static HeaderNewBuilder create() {
      return new HeaderNewBuilder(new HeaderNewTemplate());
    }
  }
}
