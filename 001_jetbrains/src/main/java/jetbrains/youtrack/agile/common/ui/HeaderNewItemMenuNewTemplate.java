/*
 * Renders a popup container holding up to four create entries for an agile board: task, swimlane,
 * sprint and new board. Each entry appears only when its own check passes, and the checks read
 * either the board, the current user's permissions in the board's projects, or both. The task and
 * swimlane entries also show a shortcut taken from the key container bean. The board entity is set
 * through the builder's agile method before build, and render passes the base class a callback
 * that writes the markup.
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

public class HeaderNewItemMenuNewTemplate extends BaseTemplate {

  /**
   * The board entity, written only through HeaderNewItemMenuNewBuilder.agile. The task, swimlane
   * and sprint checks read it; the board entry's check does not.
   */
  private Entity agile;

  protected HeaderNewItemMenuNewTemplate() {

  }

  protected void init(HeaderNewItemMenuNewTemplate.HeaderNewItemMenuNewBuilder builder) {
    super.init(builder);
  }

  // html render
  private final void doRenderHeaderNewItemMenuNew(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/HeaderNewItemMenuNewTemplate", "doRenderHeaderNewItemMenuNew"));
    }
    // The container div is written whatever the checks return, so it can end up with no entries
    // inside.
    builderContext.appendIndent();
    builderContext.append("<div id=\"newItemPopup\" class=\"popupComponent\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // issue
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, AssociationSemantics.getToMany(agile, "projects"), CurrentUserResidence.getResident())) {
      // Reached when the user holds CREATE_ISSUE in at least one of the board's projects. The
      // label and the "NewIssue" shortcut text both pass through HtmlStringUtil.html before they
      // are appended.
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__item sb-create-new-task\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.type.task", new Object[0])));
      builderContext.append("<span class=\"sb-text-light\"> (");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()));
      builderContext.append(")</span></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
    // swimlane
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isIssueBasedSwimlane(agile) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, AssociationSemantics.getToMany(agile, "projects"), CurrentUserResidence.getResident())) {
      // Needs issue-based swimlanes on the board and also the same CREATE_ISSUE check as the task
      // entry. For a given permission result, the swimlane entry therefore appears only alongside
      // the task entry. For example, a board with issue-based swimlanes and a user without the
      // permission gets neither entry.
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__item sb-create-new-swimlane\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderNewItemMenu.Swimlane", builderContext, new Object[0]);
      builderContext.append("<span class=\"sb-text-light\"> (");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSwimlane").getPresentation()));
      builderContext.append(")</span></div>");
      builderContext.appendNewLine();
    }
    // sprint
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canCreateSprint(agile)) {
      // Depends only on the board's canCreateSprint; no user permission is checked in this
      // template.
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__item sb-create-new-sprint\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderNewItemMenu.Sprint", builderContext, new Object[0]);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // board
    if (!(QueryOperations.isEmpty(UserExt.canCreateAgileForProjects(CurrentUserResidence.getResident())))) {
      // Depends only on the current user, not on the board: the entry appears when
      // canCreateAgileForProjects yields a non-empty query.
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__item sb-create-new-agile\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HeaderNewItemMenu.Agile", builderContext, new Object[0]);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the indent level opened right after the container div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * The markup is not written here; it comes from a callback that the base class invokes.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/HeaderNewItemMenuNewTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        HeaderNewItemMenuNewTemplate.this.doRenderHeaderNewItemMenuNew(builderContext, callback);
      }
    });
  }

  public static HeaderNewItemMenuNewTemplate build(BaseTemplate.Builder builder) {
    HeaderNewItemMenuNewTemplate template = (HeaderNewItemMenuNewTemplate)builder.template;
    template.init((HeaderNewItemMenuNewTemplate.HeaderNewItemMenuNewBuilder)builder);
    return template;
  }

  public static class HeaderNewItemMenuNewBuilder extends BaseTemplate.Builder{

    protected HeaderNewItemMenuNewBuilder(HeaderNewItemMenuNewTemplate template) {
      super(template);
    }

    /**
     * Stores the board directly on the template held by this builder and returns the builder, so
     * calls chain as create().agile(board), then build.
     */
    public HeaderNewItemMenuNewTemplate.HeaderNewItemMenuNewBuilder agile(Entity value) {
      ((HeaderNewItemMenuNewTemplate)this.template).agile = value;
      return this;
    }

    public static HeaderNewItemMenuNewTemplate.HeaderNewItemMenuNewBuilder create() {
      return new HeaderNewItemMenuNewTemplate.HeaderNewItemMenuNewBuilder(new HeaderNewItemMenuNewTemplate());
    }
  }
}
