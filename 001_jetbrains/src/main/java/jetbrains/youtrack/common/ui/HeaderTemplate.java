/*
 * Renders the page header as HTML written straight into a TemplateBuilderContext: a logo link to
 * the Dashboard template, a navigation list and a credentials block. Callers set an instance up
 * through HeaderBuilder, whose setters write into this template's fields, and then pass the
 * builder to build, which runs init and returns that same instance. On render, the base class gets
 * a renderable that calls doRenderHeader. That method reads the fields and includes child
 * templates for issues, each View, administration, the user block and help, in a fixed order.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class HeaderTemplate extends BaseTemplate {

  /**
   * Folder and query go unchanged to the issues item and to every view item.
   */
  private Entity folder;
  private String query;
  /**
   * The view whose item is marked active; when null, no item is active, since no enum constant
   * equals null.
   */
  private View currentView;
  /**
   * Optional extra templates. The menu and user-header items are included only when non-null,
   * while the help item is passed to the help template whatever its value.
   */
  private BaseTemplate additionalMenuItem;
  private BaseTemplate additionalUserHeaderItem;
  private BaseTemplate additionalHelpItem;

  protected HeaderTemplate() {
    // Do nothing, use HeaderBuilder.create() for creating instance of this template
  }

  protected void init(HeaderBuilder builder) {
    super.init(builder);
  }

  /**
   * Every increaseIndent here has a later decreaseIndent (four of each), so the context ends at
   * the depth it started at; keep them paired when adding nested tags.
   */
  private void doRenderHeader(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"header sb-header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"logo\" href=\"");
    builderContext.append(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName", new QueryParameter[0]));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img width=\"125\" height=\"25\" src=\"");
    // The applicationMetaData bean is looked up twice: once to get its persistent class instance
    // and once as the entity argument to getLogoUrl. The result goes through HtmlStringUtil.html
    // before it is placed in the src attribute.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Menu
    builderContext.append("<ul class=\"sb-menu ");
    // Adds the guest class only when the current resident is a guest; otherwise the attribute ends
    // as "sb-menu " with a trailing space.
    builderContext.append(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())?"guest":"");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // begin - menu items
    if (additionalMenuItem != null) {
      // The optional caller-supplied menu item comes first, before the issues entry.
      include(additionalMenuItem, builderContext);
    }
    include(HeaderIssuesTemplate.build(HeaderIssuesTemplate.HeaderIssuesBuilder.create().
        folder(folder).
        query(query)), builderContext);
    // One item per View constant, in declaration order. With three constants, only the third gets
    // last(true), and only the one equal to currentView gets isActive(true).
    for (View view : View.values()) {
      builderContext.appendIndent();
      include(HeaderItemTemplate.build(HeaderItemTemplate.HeaderItemBuilder.create().
          view(view).
          folder(folder).
          query(query).
          isActive(view == currentView).
          last(view == View.values()[View.values().length - 1])), builderContext);
      builderContext.appendNewLine();
    }
    // end - menu items

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();


    // begin - header menu
    builderContext.appendIndent();
    builderContext.append("<div class=\"credentials\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    if (additionalUserHeaderItem!=null) {
      include(additionalUserHeaderItem, builderContext);
    }
    // The credentials block holds, in order, the optional user-header item, administration, the
    // user block, and help.
    include(HeaderAdministrationTemplate.build(HeaderAdministrationTemplate.HeaderAdministrationBuilder.create()
        ), builderContext);

    include(HeaderUserTemplate.build(HeaderUserTemplate.HeaderUserBuilder.create()), builderContext);

    include(HeaderHelpTemplate.build(HeaderHelpTemplate.HeaderHelpBuilder.create().additionalHelpItem(additionalHelpItem)), builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // end - header menu

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {

    // The callback is forwarded to doRenderHeader as its inheritor argument, and the renderable
    // the base class passes in is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderHeader(builderContext, callback);
      }
    });
  }

  /**
   * Takes the template the builder already holds and initialises it; a builder of another type
   * fails the cast with ClassCastException. Example: build(HeaderBuilder.create().query("q"))
   * returns the very instance whose query field is "q".
   */
  public static HeaderTemplate build(Builder builder) {
    HeaderTemplate template = (HeaderTemplate) builder.template;
    template.init((HeaderBuilder) builder);
    return template;
  }

  /**
   * Each setter writes straight into the held template and returns the builder for chaining.
   * Because builder and result share one instance, a setter called after build still changes the
   * returned template.
   */
  public static class HeaderBuilder extends Builder {

    protected HeaderBuilder(HeaderTemplate template) {
      super(template);
    }

    public HeaderBuilder folder(Entity value) {
      ((HeaderTemplate) this.template).folder = value;
      return this;
    }

    public HeaderBuilder query(String value) {
      ((HeaderTemplate) this.template).query = value;
      return this;
    }

    public HeaderBuilder currentView(View value) {
      ((HeaderTemplate) this.template).currentView = value;
      return this;
    }

    public HeaderBuilder additionalMenuItem(BaseTemplate value) {
      ((HeaderTemplate) this.template).additionalMenuItem = value;
      return this;
    }

    public HeaderBuilder additionalUserHeaderItem(BaseTemplate value) {
      ((HeaderTemplate) this.template).additionalUserHeaderItem = value;
      return this;
    }

    public HeaderBuilder additionalHelpItem(BaseTemplate value) {
      ((HeaderTemplate) this.template).additionalHelpItem = value;
      return this;
    }

    public static HeaderBuilder create() {
      return new HeaderBuilder(new HeaderTemplate());
    }
  }


}
