/*
 * Renders the comments block of the issue edit panel as HTML into a TemplateBuilderContext, and
 * only when the current user may read comments in the issue's project. A caller first gets a
 * builder from EditIssueCommentsBuilder.create(), sets the EditIssue through issue(), and then
 * passes the builder to build(). Calling render() then hands doRenderEditIssueComments to the base
 * template, which writes the output. That output is an optional note that only the latest comments
 * are shown, then one block per comment (author avatar, wiki-rendered text, author link), then an
 * add-comment form if the user may create comments.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class EditIssueCommentsTemplate extends BaseTemplate {
  /**
   * The EditIssue to render, set only through EditIssueCommentsBuilder.issue(). It stays null
   * until that call, and every render step dereferences it, so issue() must run before render().
   */
  private EditIssue issue;

  protected EditIssueCommentsTemplate() {
  }

  protected void init(EditIssueCommentsBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the whole block straight into builderContext. Each increaseIndent is paired with a
   * decreaseIndent before its closing tag, so any change to the nesting must keep those calls
   * balanced or the indentation after this block drifts.
   */
  private final void doRenderEditIssueComments(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueCommentsTemplate", "doRenderEditIssueComments"));
    }
    // The entire output is gated on READ_COMMENT for the project the issue belongs to. A user
    // without it gets nothing at all, including no add-comment form.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue.getEntity(), "Issue")).getProject(issue.getEntity()), CurrentUserResidence.getResident())) {
      // The note appears only when hasMoreComments() reports that getComments() does not return
      // every comment. It links to the full issue page, where all of them can be seen.
      if (issue.hasMoreComments()) {
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-comments-note\">");
        Localizer localizer = ((Localizer)ServiceLocator.getBean("localizer"));
        // The message arguments are positional: EditIssue.MAX_COMMENTS comes first and a callback
        // comes second. The localizer invokes the callback to write the anchor markup in place, so
        // the link text is itself localized.
        localizer.localizedMsgForStatelessTemplateContent("EditIssueComments.Last_{count}_comments_are_shown_{Open_issue_in_full-screen_mode}_to_see_all_comments", builderContext, new Object[]{EditIssue.MAX_COMMENTS, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          @Override
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<a target=\"_blank\" href=\"");
            // The link target is the "Issue" template URI with an issueId query parameter,
            // converted through the typeConvertManager bean.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", issue.getIssueId(), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
            builderContext.append("\">");
            Localizer localizer = ((Localizer)ServiceLocator.getBean("localizer"));
            localizer.localizedMsgForStatelessTemplateContent("EditIssueComments.Open_issue_in_full-screen_mode", builderContext, new Object[]{});
            builderContext.append("</a>");
          }
        }});
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-issue-edit-comments\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Emits one comment block per entity returned by getComments(), in that order. The author is
      // read through the "author" to-one link several times per comment.
      for (final Entity comment : issue.getComments()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-comment-text\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-comment-avatar\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img width=\"24\" height=\"24\" src=\"");
        // The author's avatar is requested at 24 pixels, which matches the width and height
        // written into the img tag.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getAvatarUrl(24, AssociationSemantics.getToOne(comment, "author"))));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"sb-comment-arrow-r\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The wiki text is rendered into a separate TBuilderContext by ContentBuilder, and the
        // resulting string is appended here as one piece. The false flag is passed through to
        // ContentBuilder as given.
        builderContext.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            // The comment's "text" blob goes through the wiki processor with the issue's attribute
            // filter, with issue links resolved against this issue, and in live-preview mode.
            builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue.getEntity())).setIssueLinkissue(issue.getEntity()).setLivePreviewMode(true).processSafe(builderContext));
            builderContext.appendNewLine();
          }
        }, false));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" &ndash; ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a target=\"_blank\" href=\"");
        // The author link points to the "User" template URI and carries the author's login as the
        // userLogin parameter.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getVisibleName(AssociationSemantics.getToOne(comment, "author"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // The add-comment form is gated separately, on CREATE_COMMENT for the same project. Users
      // who may read but not write still see the comment list.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue.getEntity(), "Issue")).getProject(issue.getEntity()), CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-addcomment-wrp\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<button class=\"sb-issue-edit-addcomment-btn\" id=\"editIssueAddComment\"><span></span></button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-comment-avatar\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img width=\"24\" height=\"24\" src=\"");
        // The current user's avatar is shown in the form at the same 24-pixel size used for
        // comment authors.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getAvatarUrl(24, CurrentUserResidence.getResident())));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        // The arrow span is added only when the current user's "avatar" link is non-null, whereas
        // comment blocks always get one.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "avatar"), null)) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"sb-comment-arrow-r\"></span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<textarea placeholder=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssueComments.Write_a_comment", new Object[]{})));
        // The element ids editIssueAddComment and editIssueAddCommentText are fixed strings, so at
        // most one such form can have unique ids on a page.
        builderContext.append("\" class=\"sb-issue-edit-addcomment-input username-suggest accept-wikified-image\" id=\"editIssueAddCommentText\"></textarea>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueCommentsTemplate", "render"));
    }
    // The body is wrapped in an IRenderable, so the base template decides when it is written. The
    // caller's callback is forwarded as the inheritor argument.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderEditIssueComments(builderContext, callback);
      }
    });
  }

  /**
   * Finishes a builder. The casts throw ClassCastException if the builder or its template comes
   * from a different template class.
   */
  public static EditIssueCommentsTemplate build(BaseTemplate.Builder builder) {
    EditIssueCommentsTemplate t = (EditIssueCommentsTemplate) builder.template;
    t.init((EditIssueCommentsBuilder) builder);
    return t;
  }

  /**
   * Fluent builder: create() makes the template instance, issue() stores the EditIssue on that
   * instance, and build() runs init.
   */
  public static class EditIssueCommentsBuilder extends Builder {
    protected EditIssueCommentsBuilder(EditIssueCommentsTemplate template) {
      super(template);
    }

    public EditIssueCommentsBuilder issue(EditIssue v) {
      ((EditIssueCommentsTemplate) template).issue = v;
      return this;
    }

    public static EditIssueCommentsBuilder create() {
      return new EditIssueCommentsBuilder(new EditIssueCommentsTemplate());
    }
  }
}
