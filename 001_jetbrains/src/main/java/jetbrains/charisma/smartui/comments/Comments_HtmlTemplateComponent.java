/*
 * Renders an issue's comment list as HTML, with one child component per shown comment, an optional
 * add-comment child, and client-side script that wires up the list. On entry the component
 * registers an entity listener for the issue. Before each render, a handler reloads the issue's
 * comments and picks which trailing slice to show: either the last few when the view is
 * scrollable, or a growing window of the newest ones that a "Load more" click widens by 100 at a
 * time. renderTemplate writes the markup, while doBuildComponentTree builds the same child
 * components without emitting HTML. refreshCommentsWithAttachment lets outside code redraw only
 * the attachment panels that a given attachment affects.
 */
package jetbrains.charisma.smartui.comments;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueChangeUtil;
import comments.CompositeCommentItem;
import jetbrains.charisma.smartui.issueCommon.IssueUI;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Holds the paging state between renders, so one instance must live across the initial render and
 * later refreshes for "Load more" to keep its position.
 */
public class Comments_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cap on rows shown when the view is scrollable; onEnter sets it to 3.
   */
  private int maxShownComments;
  /**
   * Count of the issue's accessible comments, recomputed on every render and used as the length
   * when skipping to the tail of issueComments.
   */
  private int numberOfComments;
  /**
   * True when scrollable and the count exceeds maxShownComments; this takes precedence over
   * moreToLoad when choosing the slice.
   */
  private boolean manyComments;
  /**
   * True while older comments remain beyond the loaded window, which shows the "Load more" link.
   */
  private boolean moreToLoad;
  private Iterable<CompositeCommentItem> issueComments;
  private List<CompositeCommentItem> currentShownComments;
  /**
   * Size of the loaded tail window; it only ever grows, by 100 per click, up to numberOfComments.
   */
  private int lastLoaded;
  /**
   * Kept so onDestroy can unregister the same listener instance that onEnter added.
   */
  private IEntityListener listener;
  /**
   * Set by onEnter and cleared after the first before-render pass, so the 100-comment window is
   * initialised once and not reset by later refreshes.
   */
  private boolean firstTime;

  public Comments_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Comments_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "Comments" when no parent or name is supplied.
   */
  public Comments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Comments", templateParameters);
  }

  public Comments_HtmlTemplateComponent() {
    super(null, null, "Comments");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before every render, including refreshes triggered by "Load more", so the comment list
    // and the count always reflect the issue's current state.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Comments are paired with their related issue changes through the renderer from
        // IssueChangeUtil; refreshCommentsWithAttachment later relies on those change objects.
        issueComments = IssueUI.getCommentsWithRelatedChanges((Entity)getTemplateParameters().get("issue"), IssueChangeUtil.getChangeRendererForRelatedComments());
        // Counts only comments accessible through getAccessibleComments(false, issue), separately
        // from the items loaded on the previous line.
        numberOfComments = QueryOperations.getSize(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getAccessibleComments(false, (Entity)getTemplateParameters().get("issue")));
        // On first render only the last 100 comments are loaded
        if (firstTime) {
          // Example: with 250 comments, moreToLoad is true and lastLoaded becomes 100; with 40
          // comments, moreToLoad is false and lastLoaded is 40.
          moreToLoad = numberOfComments > 100;
          lastLoaded = (moreToLoad ? 100 : numberOfComments);
        }
        // Cleared outside the if so that every later render keeps the lastLoaded value that the
        // click handler has advanced.
        firstTime = false;
        // The "scrollable" parameter must be present, because unboxing a missing Boolean throws
        // NullPointerException. Example: scrollable true with 5 comments and a cap of 3 sets
        // manyComments.
        manyComments = ((Boolean)getTemplateParameters().get("scrollable")) && numberOfComments > maxShownComments;
        // Keeps the tail of the list. In the scrollable example, 5 minus 3 skips 2 items and
        // leaves the last 3. With 250 comments and lastLoaded 200, it skips 50. If 3 comments
        // arrive between renders, the count is 253, the skip becomes 53, and the window still
        // covers the newest 200. With neither flag set, the whole list is shown.
        currentShownComments = Sequence.fromIterable((manyComments ? Sequence.fromIterable(issueComments).skip(numberOfComments - maxShownComments) : (moreToLoad ? Sequence.fromIterable(issueComments).skip(numberOfComments - lastLoaded) : issueComments))).toListSequence();
      }
    };
    // Handles clicks on the "loadMore" widget, whose link renderTemplate emits only in the
    // moreToLoad branch.
    addEventHandler(new TemplateEventHandler(getWidget("loadMore").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Example with 250 comments: from lastLoaded 100, 150 remain, so the window grows to 200
        // and the link stays. From 200, only 50 remain, so lastLoaded becomes 250 and the link
        // disappears.
        moreToLoad = (numberOfComments - lastLoaded > 100);
        lastLoaded = (moreToLoad ? lastLoaded + 100 : numberOfComments);
        // Queues a refresh of this whole component, which re-runs the before-render handler with
        // firstTime already false, so the new window is used.
        Widget.addCommandResponseSafe(Comments_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comments_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // Defaults printView to false, so the Boolean unboxing of this parameter during render and
    // tree building does not see null.
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
    firstTime = true;
    // Sets the cap on shown comments here rather than in the field initialiser, so it is fixed
    // before the first render reads it.
    maxShownComments = 3;
    // The listener receives the current user and this component; it is attached to the issue
    // entity through the shared EventsMultiplexer.
    listener = new CommentsIssueListener(CurrentUserResidence.getResident(), this);
    EventsMultiplexer.getInstance().addListener(((Entity)getTemplateParameters().get("issue")), listener);
  }

  @Override
  protected void onDestroy() {
    // The finally block runs the base teardown even if removing the listener throws.
    try {
      EventsMultiplexer.removeListenerSafe(((Entity)getTemplateParameters().get("issue")), listener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the labelled input name and the issue; the same id is given
    // to checkId below, so the outer div and the refresh target match.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueCommentsDiv"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // Refreshes of this component replace the element carrying this id.
    setRefreshElementId(id);

    // When tryRenderHidden handles the output, none of the markup, children or script below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueCommentsDiv"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The issue is converted to a string through the typeConvertManager bean and HTML-escaped for
    // the p0 attribute. The script below finds the div through cr.findGlobal using the same
    // string.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueCommentsDiv"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-comments\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With zero comments, no list, paging notice or comment rows are written; only the guest
    // message and the add-comment child may follow.
    if (numberOfComments > 0) {
      // The scrollable case shows a fixed tail of maxShownComments and links to the full Issue
      // page instead of loading more in place.
      if (manyComments) {
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b>Last ");
        builderContext.append(HtmlStringUtil.html(maxShownComments));
        builderContext.append(" comments are shown. </b><a");
        builderContext.append(" href=\"");
        // Builds the Issue template URI with an issueId query parameter taken from the issue's id,
        // converted through the same typeConvertManager, then escapes it for the href.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">Click to see all ");
        builderContext.append(HtmlStringUtil.html(numberOfComments));
        builderContext.append(" comments</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else if (moreToLoad) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"load-comments\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b>Last ");
        builderContext.append(HtmlStringUtil.html(lastLoaded));
        builderContext.append(" comments are shown. </b><a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loadMore"));
        builderContext.append("\"");
        // The cn ref path and the checked id tie this anchor to the "loadMore" widget, whose click
        // event the handler in initEventHandlers listens for.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loadMore"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Load more...</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentContent"))));
      builderContext.append("\"");
      builderContext.append(" class=\"commentsFrame\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"commentsContent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Render consolidated comments
      for (final CompositeCommentItem consolidatedContent : currentShownComments) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();

        // the comment row reads its comment with the events shown with it
        childTemplateParameters.put("consolidatedContent", new CommentWithEvent(consolidatedContent.comment(), null));
        childTemplateParameters.put("editMode", false);
        childTemplateParameters.put("attachmentUpdated", ((_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("printView", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // Each row gets its own child name, derived from the "c" prefix and the comment.
          // refreshCommentsWithAttachment looks up children with the same key, so the two
          // derivations must stay identical.
          String childTemplateName = ParameterUtil.getParameterString("c", consolidatedContent.comment());
          // A child kept from the previous render is reused with fresh parameters, so its
          // component state survives refreshes; a new one is created only for comments not seen
          // before.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

          if (childTemplateComponent == null) {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component there is no parent to register with, so the child is
          // created standalone and receives its parameters afterwards.
          childTemplateComponent = new Comment_HtmlTemplateComponent();

          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }

        // All comment rows share the ref name "c" and differ by their call parameter, which is the
        // comment entity.
        childTemplateComponent.setRefName("c");
        childTemplateComponent.setCallParam(consolidatedContent.comment());
        TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_ != null) {
          // Registering under the child's template name is what later lets
          // getChildrenTemplateComponents find the row by its per-comment key.
          currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.append("Issue has no comments");
    }
    // Add the add-comment component if the user has permission
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();

      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("scrollable", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      childTemplateParameters.put("replyTo", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
      childTemplateParameters.put("addFileAction", ((_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // Uses a single fixed name, so the same add-comment child is reused across re-renders and
        // keeps its state.
        String childTemplateName = "ac";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AddComment_HtmlTemplateComponent();

        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      // Unlike the comment rows, the add-comment child gets no call parameter; it is identified by
      // the name "ac" alone.
      childTemplateComponent.setRefName("ac");

      TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_ != null) {
        currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Set up the client-side comments list and, if scrollable, scroll to the comments
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Script output goes into the named content block instead of the markup stream, and the
      // block is closed by endContentBlock.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var commentsDiv = cr.findGlobal(\"");
      // Widget ids and the issue string are passed through stringLiteral, so they are embedded as
      // escaped JavaScript string contents.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueCommentsDiv"))));
      builderContext.append("\", [\"");
      builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"]);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The mouse-over and selected item classes are both "comment-selected"; the scrollable flag
      // is written as a literal true or false.
      builderContext.append("var commentsList = new charisma.smartui.CommentsList({contentDiv: commentsDiv, mouseOverItemClass: \"comment-selected\", selectedItemClass: \"comment-selected\", scrollable: ");
      builderContext.append(Boolean.toString(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))));
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("commonController.commentsLoaded(commentsList);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The server-side flag is printed into the condition, so whether the page scrolls is fixed
      // at render time, not decided in the browser.
      builderContext.append("if (");
      builderContext.append(Boolean.toString(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))));
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The expander is attached only when the "commentContent" element exists, which holds only
      // when there was at least one comment to render.
      builderContext.append("if (cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentContent"))));
      builderContext.append("\", [])) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.component.ElementExpander.addExpandListener(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentContent"))));
      builderContext.append("\", []), 500);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(commentsDiv).scrollTo();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    // Closes the outer issue-comments div. It must pair with the increaseIndent issued after its
    // opening tag, whichever branches ran.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (numberOfComments > 0) {
      for (final CompositeCommentItem consolidatedContent : currentShownComments) {
        Map<String, Object> childTemplateParameters = new StringHashMap();

        // the comment row reads its comment with the events shown with it
        childTemplateParameters.put("consolidatedContent", new CommentWithEvent(consolidatedContent.comment(), null));
        childTemplateParameters.put("editMode", false);
        childTemplateParameters.put("attachmentUpdated", ((_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("printView", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));

        TemplateComponent childTemplateComponent;

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // Same per-comment key as in renderTemplate, so both passes resolve to the same child
          // for a given comment.
          String childTemplateName = ParameterUtil.getParameterString("c", consolidatedContent.comment());
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }

          // Unlike renderTemplate, this always registers through currentTemplateComponent, which
          // is non-null in this branch.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // In the standalone case the parameters go through the constructor instead of a later
          // setTemplateParameters call.
          childTemplateComponent = new Comment_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Must match the add-comment condition in renderTemplate, or the two passes would disagree
    // about whether the "ac" child exists.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("scrollable", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")));
      childTemplateParameters.put("replyTo", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
      childTemplateParameters.put("addFileAction", ((_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction")));
      TemplateComponent childTemplateComponent;

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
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
        // Standalone fallback mirroring the comment rows above: no parent, with parameters passed
        // through the constructor.
        childTemplateComponent = new AddComment_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Only items in currentShownComments are examined, so comments outside the shown slice are not
   * refreshed.
   */
  public void refreshCommentsWithAttachment(final Entity attachment) {
    Iterable<CompositeCommentItem> updatedItems = ListSequence.fromList(currentShownComments).where(new IWhereFilter<CompositeCommentItem>() {
      public boolean accept(CompositeCommentItem it) {
        // An item matches when its related change has the attachment among either its added or its
        // removed attachments. Items with no change are skipped.
        return it.change() != null && (QueryOperations.contains(it.change().addedAttachments, attachment) || QueryOperations.contains(it.change().removedAttachments, attachment));
      }
    });
    for (CompositeCommentItem item : Sequence.fromIterable(updatedItems)) {
      // Looks up the row child by the same "c" key used when the rows were built. It is null when
      // that row was never registered under this component.
      Comment_HtmlTemplateComponent comment = ((Comment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("c", item.comment())));
      if (comment != null) {
        // Descends from the row to its "CommentRelatedChange" child and then to that child's "acp"
        // child. It queues a refresh of that panel alone, so the rest of the comment list is not
        // redrawn.
        Widget.addCommandResponseSafe(((AttachmentChangePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((CommentRelatedChange_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(comment).get("CommentRelatedChange"))).get("acp")), HtmlTemplate.refresh(((AttachmentChangePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((CommentRelatedChange_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(comment).get("CommentRelatedChange"))).get("acp"))));
      }
    }
  }
}
