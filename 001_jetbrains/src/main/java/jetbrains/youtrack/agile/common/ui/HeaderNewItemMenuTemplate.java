/*
 * Renders the board header's Create control inside a list item. If no create option is available
 * it writes a disabled span; otherwise it writes an active anchor, a popup with the allowed
 * entries (task, swimlane, sprint, new board) and an inline script that toggles the popup. The
 * disabled branch's condition combines the same four checks used for the entries, so it is taken
 * exactly when every entry would be hidden. The board comes from the builder's agile method; build
 * runs init, and render hands the base class a callback that writes the markup.
 */
package jetbrains.youtrack.agile.common.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.UserExt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class HeaderNewItemMenuTemplate extends BaseTemplate {

  /**
   * The board entity, written only through HeaderNewItemMenuBuilder.agile and read by the
   * permission, swimlane and sprint checks.
   */
  private Entity agile;

  protected HeaderNewItemMenuTemplate() {

  }

  protected void init(HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder builder) {
    super.init(builder);
  }

  // html render
  private final void doRenderHeaderNewItemMenu(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/HeaderNewItemMenuTemplate", "doRenderHeaderNewItemMenu"));
    }
    // The list item wraps both branches and is closed after them, so exactly one li is always
    // written.
    builderContext.appendIndent();
    builderContext.append("<li class=\"sb-menu-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // nothing can be created: show a disabled button
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, AssociationSemantics.getToMany(agile, "projects"), CurrentUserResidence.getResident())) && !(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isIssueBasedSwimlane(agile) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, AssociationSemantics.getToMany(agile, "projects"), CurrentUserResidence.getResident())) && !(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canCreateSprint(agile)) && QueryOperations.isEmpty(UserExt.canCreateAgileForProjects(CurrentUserResidence.getResident()))) {
      // Taken when all four entry conditions fail. Example: a user without CREATE_ISSUE in any of
      // the board's projects, a board where canCreateSprint is false, and an empty
      // canCreateAgileForProjects result. The swimlane term is already false once the task
      // permission fails. This branch writes the same label, but with no split arrow, popup or
      // script.
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-btn-orange disabled topmenu-btn sb-border3\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"topmenu-has-split\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Create", new Object[0])));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    } else {
      // At least one entry will render. The id createMenu is the element the script below binds
      // its toggle handler to, and it is also the element the popup is shown against.
      builderContext.appendIndent();
      builderContext.append("<a id=\"createMenu\" class=\"sb-btn-orange topmenu-btn sb-border3\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"topmenu-has-split\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Create", new Object[0])));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"ni-split-arrow\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The script wraps this div in a Webr.component.Popup by its id newItemPopup. The entries
      // below are written as its direct children.
      builderContext.append("<div id=\"newItemPopup\" class=\"popupComponent jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // issue
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, AssociationSemantics.getToMany(agile, "projects"), CurrentUserResidence.getResident())) {
        // Same CREATE_ISSUE check as the disabled-branch test. The label and the "NewIssue"
        // shortcut text are HTML-escaped before they are appended.
        builderContext.appendIndent();
        builderContext.append("<a id=\"newTask\" class=\"ni-split-list-item\" href=\"#\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.type.task", new Object[0])));
        builderContext.append("<span class=\"sb-text-light\"> (");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()));
        builderContext.append(")</span></a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
      }
      // swimlane
      if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isIssueBasedSwimlane(agile) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, AssociationSemantics.getToMany(agile, "projects"), CurrentUserResidence.getResident())) {
        // Requires issue-based swimlanes and the same project permission as the task entry, so it
        // cannot appear without the task entry above it.
        builderContext.appendIndent();
        builderContext.append("<a class=\"ni-split-list-item sb-create-new-swimlane\" href=\"#\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderNewItemMenu.Swimlane2", builderContext, new Object[0]);
        builderContext.append("<span class=\"sb-text-light\"> (");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSwimlane").getPresentation()));
        builderContext.append(")</span></a>");
        builderContext.appendNewLine();
      }
      // sprint
      if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canCreateSprint(agile)) {
        // The separator is written only together with the sprint entry. It divides the sprint link
        // from any task or swimlane links above it, and it is not an anchor, so the script's
        // child-anchor handler does not bind to it.
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-menu-separator\"></div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a id=\"newSprintFromTopMenu\" class=\"ni-split-list-item\" href=\"#\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderNewItemMenu.Sprint2", builderContext, new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // board
      if (!(QueryOperations.isEmpty(UserExt.canCreateAgileForProjects(CurrentUserResidence.getResident())))) {
        // Depends only on the current user's projects where a board can be created, not on this
        // board.
        builderContext.appendIndent();
        builderContext.append("<a id=\"newAgileTopMenu\" class=\"ni-split-list-item\" href=\"#\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderNewItemMenu.Agile2", builderContext, new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // No newline follows the opening tag, so "$(function" starts on the same output line. The
      // closing tag is written without an indent.
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      builderContext.append("$(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Runs once the DOM is ready, so both #newItemPopup and #createMenu already exist when the
      // popup and its handlers are set up.
      builderContext.append("var popup = new Webr.component.Popup($(\"#newItemPopup\"), Webr.component.Popup.DEFAULT_GROUP_ID);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Clicking Create toggles the popup: it hides when visible, and otherwise shows with the
      // createMenu element passed as its second argument.
      builderContext.append("$(\"#createMenu\").click(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("if (popup.isVisible()) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("popup.hide();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("popup.show(false, $(\"#createMenu\").get(0));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // children("a") matches only anchors that are direct children of the popup. These are the
      // entry links, so picking any entry closes the popup.
      builderContext.append("$(\"#newItemPopup\").children(\"a\").click(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("popup.hide();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
    // Closes the indent level opened just after the li, which both branches rely on.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/HeaderNewItemMenuTemplate", "render"));
    }
    // The base class invokes the wrapper; the given callback reaches doRenderHeaderNewItemMenu as
    // its inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        HeaderNewItemMenuTemplate.this.doRenderHeaderNewItemMenu(builderContext, callback);
      }
    });
  }

  public static HeaderNewItemMenuTemplate build(BaseTemplate.Builder builder) {
    HeaderNewItemMenuTemplate template = (HeaderNewItemMenuTemplate)builder.template;
    template.init((HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder)builder);
    return template;
  }

  public static class HeaderNewItemMenuBuilder extends BaseTemplate.Builder{

    protected HeaderNewItemMenuBuilder(HeaderNewItemMenuTemplate template) {
      super(template);
    }

    /**
     * Writes the board straight onto the builder's template and returns the builder for chaining
     * before build.
     */
    public HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder agile(Entity value) {
      ((HeaderNewItemMenuTemplate)this.template).agile = value;
      return this;
    }

    public static HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder create() {
      return new HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder(new HeaderNewItemMenuTemplate());
    }
  }
}
