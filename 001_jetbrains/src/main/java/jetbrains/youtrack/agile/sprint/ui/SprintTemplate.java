/*
 * Renders the board tab of an agile sprint page. It takes one Board object and an optional error
 * message, fills the inherited sprint layout from the board, and then emits the page body through
 * the layout's callback. The body holds the title area with its warnings, the backlog slot, the
 * board panel, several dialogs and a script that starts the client-side agile.Sprint with data and
 * permissions read from the sprint's agile. Callers get an instance from SprintBuilder.create(),
 * set board (and optionally errorMessage), and pass the builder to build() before rendering.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.ui.HeaderNewItemMenuNewTemplate;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.editIssue.NewIssueTemplate;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.imageTool.tool.AttachFileActionsTemplate;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintTemplate extends SprintLayoutTemplate {
  /**
   * Must be set through the builder before build(), because init() reads the sprint, detail level,
   * title and query from it at once.
   */
  @NotNull
  private Board board;
  /**
   * Optional; only forwarded to BoardTemplate, so it stays null when the builder's errorMessage()
   * is never called.
   */
  private String errorMessage;


  /**
   * Protected so that instances come from SprintBuilder.create(), which pairs each template with
   * its builder.
   */
  protected SprintTemplate() {
  }

  /**
   * Copies board values into the layout builder before super.init runs, so the layout sees them
   * when it initialises. The agile for the header "new item" menu is the sprint's "agile"
   * association. bodyCss is "darcula" only when the detail level equals DETAIL_LEVEL_TV_CONTRAST;
   * any other level gives an empty string.
   */
  protected void init(SprintBuilder builder) {
    builder
        .sprint(board.getSprint())
        .detailLevel(board.getDetailLevel())
        .tab(SprintTab.BOARD)
        .title(board.getTitle())
        .additionalMenuItem(
            HeaderNewItemMenuNewTemplate.build(
                HeaderNewItemMenuNewTemplate.HeaderNewItemMenuNewBuilder.create().agile(AssociationSemantics.getToOne(board.getSprint(), "agile"))
            )
        )
        .query(board.getQuery())
        .bodyCss(board.getDetailLevel() == AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST ? "darcula" : "");
    super.init(builder);
  }

  /**
   * The layout renders its own frame and calls the wrapper back at its content slot, so the sprint
   * markup lands inside the layout. The caller's callback is passed on as the inheritor argument.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderSprint(builderContext, callback);
      }
    });
  }

  private void doRenderSprint(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"boardBorderLayout\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-board-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    include(AgileNameAndColumnsVisibilityTemplate.build(AgileNameAndColumnsVisibilityTemplate.AgileNameAndColumnsVisibilityBuilder.create().board(board)), builderContext);
    // The too-many-issues warning takes no data; it depends only on the board flag.
    if(board.getTooManyIssues()) {
      include(TooManyIssuesWarningTemplate.build(TooManyIssuesWarningTemplate.TooManyIssuesWarningBuilder.create()), builderContext);
    }
    // The invisible-issues warning appears only when at least one task is invisible and the board
    // does not ask to hide the warning. For example, 3 invisible tasks with the hide flag set
    // gives no warning.
    if(board.getInvisibleTasks() > 0 && !(board.getHideInvisibleIssuesWarning())) {
      include(InvisibleIssuesWarningTemplate.build(InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder.create().board(board)), builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Both branches emit an element with id "backlog-wrp". The shown branch adds hide and toggle
    // links and an empty "backlog" container, while the other branch leaves only an empty wrapper
    // marked sb-backlog_empty.
    if(board.getShowBacklog()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-backlog_hidden\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div id=\"backlog-wrp\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a class=\"sb-backlog-hide\" href=\"javascript:void(0)\" id=\"hideBacklog\"></a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"sb-backlog-toggler\" href=\"javascript:void(0)\"><span class=\"sb-backlog-toggler-ico\"></span></a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div id=\"backlog\"></div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else 
    {
      builderContext.appendIndent();
      builderContext.append("<div id=\"backlog-wrp\" class=\"sb-backlog_empty\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-board-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The board grid gets the same Board plus the optional error message, and the command dialog
    // is bound to the board's sprint.
    include(BoardTemplate.build(BoardTemplate.BoardBuilder.create().board(board).errorMessage(errorMessage)), builderContext);
    include(CommandDialogTemplate.build(CommandDialogTemplate.CommandDialogBuilder.create().sprint(board.getSprint())), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The new-issue dialog receives the agile's default project and only those of its projects
    // where the current agile reports create-issue rights, collected into a list.
    include(NewIssueTemplate.build(NewIssueTemplate.NewIssueBuilder.create().defaultProject(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getDefaultProjectToCreateIssue(AssociationSemantics.getToOne(board.getSprint(), "agile"))).projects(Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getProjectsWithCreateIssueRights(AssociationSemantics.getToOne(board.getSprint(), "agile"))).toListSequence()).agile(AssociationSemantics.getToOne(board.getSprint(), "agile"))), builderContext);
    builderContext.appendIndent();
    // Empty placeholder for the issue edit dialog.
    builderContext.append("<div id=\"editIssueDialog\"></div>");
    builderContext.appendNewLine();
    // The visibility groups passed here are the same sorted list whose names are joined later as
    // the last agile.Sprint argument.
    include(AttachFileActionsTemplate.build(AttachFileActionsTemplate.AttachFileActionsBuilder.create().permittedGroups(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getSortedGroupsForVisibility(AssociationSemantics.getToOne(board.getSprint(), "agile")))), builderContext);
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var projects = \"");
    // Project short names are joined with commas into one escaped JS string and split back into an
    // array by the next emitted line. For example, projects "ABC" and "XYZ" become "ABC,XYZ" and
    // then ['ABC','XYZ'].
    builderContext.append(JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(board.getSprint(), "agile"), "projects")).select(new ISelector<Entity, String>() {

      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null);
      }
    }), ",")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("projects = (projects).split(',');");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // agile.Sprint takes its arguments by position, in this order: agile unique id, projects,
    // sprint version name, empty-version text, Issue entity type id, create/update/delete/command
    // permission flags, the contrast-mode settings, showBacklog, canCreateSwimlane, and the joined
    // group names. Any change here must keep the same order in the script.
    builderContext.append("new agile.Sprint(\"");
    builderContext.append(JsStringUtil.stringLiteral(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(board.getSprint(), "agile"))));
    builderContext.append("\", projects, \"");
    builderContext.append(JsStringUtil.stringLiteral(((SprintImpl) DnqUtils.getPersistentClassInstance(board.getSprint(), "Sprint")).getVersionName(board.getSprint())));
    builderContext.append("\", \"");
    // The text for an empty version is sent only when the agile lets the version field be empty;
    // otherwise it is an empty string.
    builderContext.append(JsStringUtil.stringLiteral((AgileExt.versionFieldCaneBeEmpty(AssociationSemantics.getToOne(sprint, "agile")) ?
      AgileExt.getVersionNullValueText(AssociationSemantics.getToOne(sprint, "agile")) :
      ""
    )));
    builderContext.append("\", ");
    // Numeric type id that the persistent entity store holds for the "Issue" entity type, written
    // as a bare JS number.
    builderContext.append(String.valueOf(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("Issue", false)));
    builderContext.append(", ");
    // Each of the next four flags is true when the current user holds the permission, or access to
    // commands, in at least one of the agile's projects, not necessarily in all of them.
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(board.getSprint(), "agile")), CurrentUserResidence.getResident())));
    builderContext.append(", ");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.UPDATE_ISSUE, ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(board.getSprint(), "agile")), CurrentUserResidence.getResident())));
    builderContext.append(", ");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.DELETE_ISSUE, ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(board.getSprint(), "agile")), CurrentUserResidence.getResident())));
    builderContext.append(", ");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(board.getSprint(), "agile")), CurrentUserResidence.getResident())));
    // Tells the client which detail-level index switches on the "darcula" body class, matching the
    // choice init() makes on the server.
    builderContext.append(", {bodyCss: \"darcula\", index: \"");
    builderContext.append(JsStringUtil.stringLiteral(String.valueOf(AgileUserProfileImpl.DETAIL_LEVEL_TV_CONTRAST)));
    builderContext.append("\"}, ");
    builderContext.append(Boolean.toString(board.getShowBacklog()));
    builderContext.append(", ");
    builderContext.append(Boolean.toString(board.canCreateSwimlane()));
    builderContext.append(", \"");
    builderContext.append(JsStringUtil.stringLiteral(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).joinNames(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getSortedGroupsForVisibility(AssociationSemantics.getToOne(board.getSprint(), "agile")))));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The assign, assign-to-me, add-tag and comment command strings come from the Board and are
    // set as properties on the client-side sprint object.
    builderContext.append("sprint.forCommand = \"");
    builderContext.append(JsStringUtil.stringLiteral(board.getAssignToCommand()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("sprint.forMeCommand = \"");
    builderContext.append(JsStringUtil.stringLiteral(board.getAssignToMeCommand()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("sprint.addTagCommand = \"");
    builderContext.append(JsStringUtil.stringLiteral(board.getAddTagCommand()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("sprint.commentCommand = \"");
    builderContext.append(JsStringUtil.stringLiteral(board.getCommentCommand()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("sprint.starCommand = \"");
    // The star command is the star tag name followed by the single-user field's "me" value,
    // separated by one space. The unstar command below has the same shape, with the unstar command
    // name in place of the tag.
    builderContext.append(JsStringUtil.stringLiteral(IssueTagImpl.getStar() + " " + ((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).getMe()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("sprint.unstarCommand = \"");
    builderContext.append(JsStringUtil.stringLiteral(PredefinedCommandType.unstar.getName() + " " + ((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).getMe()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new agile.SprintSettingsDialog();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // On clipboard events, focus goes back through sprint.returnFocusOnDialogClose, with
    // jQuery.proxy binding "this" to the sprint object.
    builderContext.append("ClipboardUtils.getInstance().subscribe(jQuery.proxy(sprint.returnFocusOnDialogClose, sprint));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * The builder's template must be a SprintTemplate and the builder itself a SprintBuilder; init()
   * runs here, so board has to be set before this call.
   */
  public static SprintTemplate build(Builder builder) {
    SprintTemplate template = (SprintTemplate) builder.template;
    template.init((SprintBuilder) builder);
    return template;
  }

  /**
   * Each setter writes straight into the template it was created with and returns this, so calls
   * can be chained.
   */
  public static class SprintBuilder extends SprintLayoutBuilder {
    protected SprintBuilder(SprintTemplate template) {
      super(template);
    }

    public SprintBuilder board(Board value) {
      ((SprintTemplate) template).board = value;
      return this;
    }

    public SprintBuilder errorMessage(String value) {
      ((SprintTemplate) template).errorMessage = value;
      return this;
    }

    /**
     * Creates a fresh template for every builder, so builders never share template state.
     */
    public static SprintBuilder create() {
      return new SprintBuilder(new SprintTemplate());
    }
  }
}
