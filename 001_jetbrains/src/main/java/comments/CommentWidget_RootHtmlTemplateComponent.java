/*
 * Renders an issue's comment widget: an optional login from request parameters, then one page of
 * the issue's comments as child comment components, then an add-comment form when the current user
 * may create comments in the issue's project, then a pager when there are more comments than fit
 * on one page. onEnter must run before rendering. It resolves the issue, loads the comment list
 * and fills amount, perPage and pagerInfo, which renderTemplate and doBuildComponentTree both
 * read. Those two methods walk the same three child branches under the same conditions and child
 * names. One writes HTML and the other only builds the component tree, so a change to one must be
 * mirrored in the other. The issue is cached in targetIssue by getIssue, and the page offset comes
 * from the integer template parameter p.
 */
package comments;

import jetbrains.charisma.smartui.comments.CommentWithEvent;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import javax.servlet.http.Cookie;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.AddComment_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comment_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.CommentsIssueListener;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.constants.WebrConstants;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the CommentWidget template; its per-request state is filled in onEnter
 * and read by both rendering passes.
 */
public class CommentWidget_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Cached issue; getIssue reloads it when it is null or when the issueId parameter names a
   * different issue, compared ignoring case.
   */
  private Entity targetIssue;
  /**
   * Comments of the issue in the order returned by getAccessibleCommentsSorted; set in onEnter and
   * paged by getCommentsToShow.
   */
  private Iterable<Entity> issueComments;
  /**
   * Total comment count; the pager appears only when it exceeds perPage, so with 5 per page a
   * sixth comment brings the pager in.
   */
  private int amount;
  /**
   * Comments per page, set to 5 in onEnter and zero before that.
   */
  private int perPage;
  /**
   * Passed unchanged to the CommentsPager child in both rendering passes.
   */
  private PagerInfo pagerInfo;
  /**
   * Listener built in onEnter from the current user and this widget.
   */
  private IEntityListener commentsListener;

  /**
   * The constructors differ only in which of action controller, parent and template name are
   * given; the missing ones are passed as null, and the forms without a name use CommentWidget.
   */
  public CommentWidget_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentWidget_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentWidget_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentWidget_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentWidget_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentWidget", templateParameters);
  }

  public CommentWidget_RootHtmlTemplateComponent() {
    super(null, null, "CommentWidget");
  }

  /**
   * Sets the layout title to the localized caption, passing the builder context as the message
   * argument.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentWidget.User_Comments", new Object[]{builderContext}));
  }

  /**
   * Grants access only when the issue resolved by getIssue on the current component is readable
   * and is not a draft; an unknown issueId makes getIssue throw PageNotFoundException instead of
   * returning false.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {

    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue(), "Issue")).isAccessible(Operation.READ, ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue()) && !((IssueImpl) DnqUtils.getPersistentClassInstance(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue(), "Issue")).isDraft(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue());
  }

  /**
   * Runs before rendering, and its order matters: the optional login comes first, before the
   * comment query and before the listener, which reads the current user. amount, perPage and
   * pagerInfo follow because they depend on the loaded list.
   */
  protected void onEnter() {
    // Re-send the session id as a cookie valid for the whole site
    Cookie cookie = new Cookie(WebrConstants.JSESSIONID(), (BaseApplication.getRequest().getSession() == null ? "" : BaseApplication.getRequest().getSession().getId()));
    // Path / makes the cookie apply to every path on the host, HttpOnly hides it from page
    // scripts, and Secure is set only when the request itself arrived over a secure channel, so
    // plain requests still receive the cookie.
    cookie.setPath("/");
    // Version 0 selects the servlet API's original cookie format.
    cookie.setVersion(0);
    cookie.setHttpOnly(true);
    cookie.setSecure(BaseApplication.getRequest().isSecure());
    BaseApplication.getResponse().addCookie(cookie);
    // Login is attempted only when a non-empty login parameter is present; a null or empty login
    // goes straight to loading comments with whichever user is already current.
    if (CommentWidget_RootHtmlTemplateComponent.isNotEmpty_q9hqd9_a0h0c((String) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("login"))) {
      // The password parameter is passed as it is and may be null.
      Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext((String) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("login"), (String) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("password")));

      // A failed authorization ends the request with PageNotFoundException carrying the localized
      // wrong-credentials message, so no comment is loaded.
      if (EntityOperations.equals(user, null)) {
        throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentWidget_RootTemplateController.The_username_or_password_you_entered_is_incorrect", new Object[]{}));
      }

      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, false);
    }
    // getIssueComments resolves the issue through getIssue, so an unknown issueId throws here.
    this.issueComments = getIssueComments();
    // The count covers the whole query, not just the page being shown.
    this.amount = QueryOperations.getSize(this.issueComments);
    this.perPage = 5;
    // The pager gets the same offset that getCommentsToShow skips (p, or 0 when absent), together
    // with the total and the page size.
    this.pagerInfo = new PagerInfo(((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p") != null ? ((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p")).intValue() : 0), amount, perPage, 5);
    // Created after the optional login, so it takes the user that is current at that point.
    this.commentsListener = new CommentsIssueListener(CurrentUserResidence.getResident(), this);
  }

  /**
   * Writes the widget HTML. The outer div's id comes from the id parameter, falling back to the
   * labeled name of issue_comments_div, and that id is registered as the refresh element before
   * anything is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"));
    this.setRefreshElementId(id);

    // When tryRenderHidden handles the component it returns true and nothing more is written, not
    // even the outer div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issue_comments_div"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked by the builder context and HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"))));
    builderContext.append("\"");
    {
      builderContext.append(" class=\"issue-comments\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent here is matched by a decreaseIndent, three inside the comments branch
    // and one before the closing div; any added markup must keep that balance.
    builderContext.increaseIndent();

    // The list markup is written only when there is at least one comment; with none, the pager
    // cannot appear either, so only the add-comment form may follow.
    if (!QueryOperations.isEmpty(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueComments)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comment_content"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content"))));
      builderContext.append("\"");
      {
        builderContext.append(" class=\"comment-list\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\" class=\"comment-row\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Each row is a Comment child, and a child found from an earlier render under the same name
      // is reused with fresh parameters instead of being rebuilt.
      for (Entity comment : ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommentsToShow()) {
        builderContext.appendIndent();

        Map<String, Object> childTemplateParameters = new StringHashMap();
        // the comment row reads its comment with the events shown with it
        childTemplateParameters.put("consolidatedContent", new CommentWithEvent(comment, null));
        // Rows are always rendered read-only here.
        childTemplateParameters.put("editMode", false);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          // The child name is derived from the c reference name and the comment, the same
          // derivation doBuildComponentTree uses, so both passes look up the same old child.
          String childTemplateName = ParameterUtil.getParameterString("c", comment);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is built detached, with no controller, parent or
          // name.
          childTemplateComponent = new Comment_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("c");
        // The comment is also stored as the child's call parameter, besides the
        // consolidatedContent wrapper.
        childTemplateComponent.setCallParam(comment);
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          // The child is registered on the current component under its template name, the same
          // name used for the lookup above.
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // The add-comment form is shown only if the current user holds CREATE_COMMENT in the issue's
    // project; the check reads targetIssue directly, which onEnter has already set through
    // getIssue.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission((Permission) Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).targetIssue, "Issue")).getProject(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).targetIssue), CurrentUserResidence.getResident())) {

      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).targetIssue);
      // The embedded form is neither scrollable nor shows its settings.
      childTemplateParameters.put("scrollable", false);
      childTemplateParameters.put("showSettings", false);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        // With a fixed child name there is at most one add-comment form per widget, and it is
        // reused across renders.
        String childTemplateName = "ac";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AddComment_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ac");

      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_2 != null) {
        currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The pager appears only when the total exceeds one page: with perPage 5, amount 5 shows no
    // pager and amount 6 does.
    if (((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amount > ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).perPage) {

      Map<String, Object> childTemplateParameters = new StringHashMap();
      // issueId is forwarded as the raw template parameter, not as the resolved issue.
      childTemplateParameters.put("issueId", (String) (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      childTemplateParameters.put("pagerInfo", ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).pagerInfo);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "CommentsPager";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentsPager_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentsPager_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("CommentsPager");

      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the outer div opened at the top, after the optional list, form and pager.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing HTML, using the same conditions, child names
   * and parameters as renderTemplate so that both passes agree on which children exist. Unlike
   * renderTemplate, it sets no reference name or call parameter on the children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if (!QueryOperations.isEmpty(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueComments)) {
      for (Entity comment : ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommentsToShow()) {

        Map<String, Object> childTemplateParameters = new StringHashMap();
        // the comment row reads its comment with the events shown with it
        childTemplateParameters.put("consolidatedContent", new CommentWithEvent(comment, null));
        childTemplateParameters.put("editMode", false);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("c", comment);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here the child is always registered on the current component, whether it was reused or
          // is new.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Detached children use the constructor that takes only parameters.
          childTemplateComponent = new Comment_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Same permission check as in renderTemplate; if the two diverge, the tree and the HTML list
    // different children.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission((Permission) Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).targetIssue, "Issue")).getProject(((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).targetIssue), CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).targetIssue);
      childTemplateParameters.put("scrollable", false);
      childTemplateParameters.put("showSettings", false);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "ac";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AddComment_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same amount-versus-perPage rule as in renderTemplate.
    if (((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amount > ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).perPage) {

      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issueId", (String) (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      childTemplateParameters.put("pagerInfo", ((CommentWidget_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).pagerInfo);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "CommentsPager";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentsPager_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentsPager_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns the cached issue unless it is missing or the issueId parameter names another issue.
   * Ids that differ only in letter case count as the same issue, and a null issueId keeps whatever
   * is cached.
   */
  private Entity getIssue() {
    if (EntityOperations.equals(this.targetIssue, null) || (String) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("issueId") != null && !((String) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("issueId")).equalsIgnoreCase(((IssueImpl) DnqUtils.getPersistentClassInstance(this.targetIssue, "Issue")).getId(this.targetIssue))) {
      this.targetIssue = IssueImpl.fromId((String) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("issueId"));
    }
    // An issueId that resolves to nothing ends the request with a localized not-found message
    // naming that id.
    if (EntityOperations.equals(this.targetIssue, null)) {
      throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentWidget_RootTemplateController.Issue_{0}_was_not_found_or_has_been_removed", new Object[]{(String) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("issueId")}));
    }
    return this.targetIssue;
  }

  /**
   * p is an offset in comments, not a page number: the method skips p comments and takes (p +
   * perPage) - p, which is always perPage. Example: p 10 with perPage 5 skips ten and returns the
   * 11th to 15th comments; without p it returns the first five. Both rendering passes call it and
   * must see the same p.
   */
  protected Iterable<Entity> getCommentsToShow() {
    return QueryOperations.take(QueryOperations.skip(this.issueComments, ((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p") != null ? ((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p")).intValue() : 0)), (((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p") != null ? ((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p")).intValue() + perPage : perPage) - ((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p") != null ? ((Integer) ((CommentWidget_RootHtmlTemplateComponent) this).getTemplateParameters().get("p")).intValue() : 0)));
  }

  /**
   * Calls getIssue twice; the second call returns the issue cached by the first.
   */
  protected Iterable<Entity> getIssueComments() {

    return ((IssueImpl) DnqUtils.getPersistentClassInstance(this.getIssue(), "Issue")).getAccessibleCommentsSorted(this.getIssue());
  }

  /**
   * When the component is reached through an action controller, its parameters come from the
   * action's request parameters converted by the typeConvertManager bean: issueId, login and
   * password as strings and p as an Integer. Otherwise the base class supplies them.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    if (templateActionController != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) templateActionController.getActionParameters().get("issueId"), java.lang.String.class.getName()));
      // A null p is read later as offset 0 by onEnter and getCommentsToShow.
      MapSequence.fromMap(rootMap).put("p", (java.lang.Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) templateActionController.getActionParameters().get("p"), java.lang.Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("login", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) templateActionController.getActionParameters().get("login"), java.lang.String.class.getName()));
      MapSequence.fromMap(rootMap).put("password", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) templateActionController.getActionParameters().get("password"), java.lang.String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * True only for a non-null string with at least one character, so a string of spaces counts as
   * non-empty.
   */
  public static boolean isNotEmpty_q9hqd9_a0h0c(String value) {
    return value != null && value.length() > 0;
  }
}
