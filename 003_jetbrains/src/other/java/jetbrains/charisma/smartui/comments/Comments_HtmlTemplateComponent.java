/*
 * Renders an issue's comments section as HTML: a wrapper div, a note when only some comments are
 * shown, a table with one Comment child component per selected comment, an AddComment child when
 * the current user has CREATE_COMMENT permission on the issue's project, and a script block that
 * sets up the client-side comments list. The state shared between renders lives in template
 * variables. onEnter seeds them, reloadVariables refreshes them before each render except the
 * first, and the "loadMore" click handler raises the loaded count by 100 and asks for a refresh.
 * doBuildComponentTree repeats renderTemplate's choice of children, so both create the same named
 * child components. getCommentsContent builds a lazy sequence that interleaves the issue's merged
 * history with a page of comments.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.NotificationJobProcessor;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "Comments"; its template parameters are "issue", "scrollable",
 * "replyTo" and an optional "onCommentsChange" callback.
 */
public class Comments_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments to TemplateComponent and uses null for the controller or
   * parent it does not receive.
   */
  public Comments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a name use the fixed template name "Comments", the name
   * getTemplateComponent also falls back to when there is no current component.
   */
  public Comments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Comments", templateParameters);
  }

  public Comments_HtmlTemplateComponent() {
    super(null, null, "Comments");
  }

  /**
   * Registers the "loadMore" click handler plus three method-call handlers, so client events can
   * reach getOverLoadedCommentsAddHandler, reloadVariables and getCommentsContent by event path.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("loadMore").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // moreToLoad stays true only while more than 100 comments remain beyond those already
        // loaded. With 250 comments and lastLoaded 100, 250 - 100 = 150 > 100, so it is true.
        getTemplateVariables().put("moreToLoad", ((Integer) getTemplateVariables().get("numberOfComments")) - ((Integer) getTemplateVariables().get("lastLoaded")) > 100);
        // This reads moreToLoad as just computed, so the two puts must keep this order. In the 250
        // example lastLoaded goes 100 → 200; on the next click 250 - 200 = 50, so moreToLoad is
        // false and lastLoaded jumps to 250.
        getTemplateVariables().put("lastLoaded", ((Boolean) getTemplateVariables().get("moreToLoad")) ? ((Integer) getTemplateVariables().get("lastLoaded")) + 100 : ((Integer) getTemplateVariables().get("numberOfComments")));
        // Adds a refresh of this component to the command response. The new render runs
        // doBeforeRender, which reloads the comment list but keeps the lastLoaded value set here.
        Widget.addCommandResponseSafe(Comments_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comments_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getOverLoadedCommentsAddHandler")) {
      public void handle() {
        getOverLoadedCommentsAddHandler();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reloadVariables")) {
      public void handle() {
        reloadVariables();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCommentsContent")) {
      public void handle() {
        // The two arguments are read from the event under the names "__param__commentsPage" and
        // "__param__renderer"; the client must send them under exactly these names.
        getCommentsContent(ControllerOperations.<Iterable>getEventParameter("__param__commentsPage", Iterable.class), ControllerOperations.<_FunctionTypes._return_P3_E0>getEventParameter("__param__renderer", _FunctionTypes._return_P3_E0.class));
      }
    });
  }

  /**
   * The three transactional methods below each read this executor, so it must exist before any of
   * them is called.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Brings issueComments, numberOfComments and manyComments up to date before each render; right
   * after onEnter this call is skipped once through the firstLoad flag.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    reloadVariables();
  }

  /**
   * Sets up the template variables the first time the component is entered; the render and the
   * event handlers expect these values to be present.
   */
  protected void onEnter() {
    // Gives "scrollable" a default of false, because reloadVariables and the script output unbox
    // it and would fail on null.
    if (this.getTemplateParameters().get("scrollable") == null) {
      this.getTemplateParameters().put("scrollable", false);
    }
    // firstLoad must be false here so that the reloadVariables call below actually loads the
    // comments; reloadVariables also unboxes this flag, so it must be set before that call.
    this.getTemplateVariables().put("firstLoad", false);
    // maxShownComments must be set before reloadVariables, which compares numberOfComments against
    // it to compute manyComments.
    this.getTemplateVariables().put("maxShownComments", 3);
    reloadVariables();
    // At most 100 comments are loaded at first. With 40 comments moreToLoad is false and
    // lastLoaded becomes 40; with 250 it is true and lastLoaded becomes 100.
    this.getTemplateVariables().put("moreToLoad", ((Integer) this.getTemplateVariables().get("numberOfComments")) > 100);
    this.getTemplateVariables().put("lastLoaded", ((Boolean) this.getTemplateVariables().get("moreToLoad")) ? 100 : ((Integer) this.getTemplateVariables().get("numberOfComments")));
    // Setting firstLoad to true makes the next reloadVariables, run from doBeforeRender, return at
    // once, since the list was just loaded.
    this.getTemplateVariables().put("firstLoad", true);
  }

  /**
   * Writes the component's HTML into builderContext, then its script into a separate content
   * block, and closes the outer div last.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id combines the labeled name "issue_comments_div" with the issue, so several
    // issues' comment sections can sit on one page with different ids.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    // Records this id as the element to update when the component is refreshed, for example after
    // a loadMore click or a submitted comment.
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the output, none of the markup, children or script below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issue_comments_div"));
    builderContext.append("\"");
    // The p0 attribute carries the issue converted to a string by the typeConvertManager bean and
    // HTML-escaped; the script below passes the same string to cr.findGlobal.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"commentsIssue\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only when the issue has comments are the note and the table written. Otherwise the else
    // branch writes, at most, a plain text line.
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("numberOfComments")) > 0) {
      // manyComments takes priority over moreToLoad. A scrollable section with more than 3
      // comments shows only the last 3 plus a link to the issue page, and never the load-more
      // link.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("manyComments"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"showAllCommentsNote\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b>Last ");
        builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("maxShownComments")));
        builderContext.append(" comments are shown. </b><a");
        builderContext.append(" href=\"");
        // The link points to the "Issue" template with the issue's id as the "issueId" query
        // parameter.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">Click to see all ");
        builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("numberOfComments")));
        builderContext.append(" comments</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("moreToLoad"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"showAllCommentsNote\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b>Last ");
        builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("lastLoaded")));
        builderContext.append(" comments are shown. </b><a");
        // The cn ref path "loadMore" ties this anchor to the click handler registered in
        // initEventHandlers.
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loadMore"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loadMore"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Click to load more...</a>.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comment_content"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content"))));
      builderContext.append("\"");
      builderContext.append(" class=\"commentsScroll\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\" class=\"tableComments\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Picks the comments to show by skipping older ones. If manyComments is set it skips
      // numberOfComments - maxShownComments, so 10 comments skip 7 and show the last 3. If
      // moreToLoad is set it skips numberOfComments - lastLoaded, so 250 and 100 skip 150.
      // Otherwise every comment is shown.
      for (Entity comment : (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("manyComments")) ? QueryOperations.skip(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueComments")), ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("numberOfComments")) - ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("maxShownComments"))) : (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("moreToLoad")) ? QueryOperations.skip(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueComments")), ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("numberOfComments")) - ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("lastLoaded"))) : ((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueComments"))))) {
        builderContext.appendIndent();
        // Each Comment child gets a fresh parameter map: its comment, editMode set to false, and a
        // change callback that can refresh this section.
        final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("comment", comment);
        childTemplateParameters.put("editMode", false);
        // A new callback object is built for each comment through getOverLoadedCommentsAddHandler,
        // which runs inside its own transaction wrapper.
        childTemplateParameters.put("onCommentChange", ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOverLoadedCommentsAddHandler());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name is derived from "c" and the comment, so each comment keeps the same
          // child name across renders and its existing component can be found again.
          final String childTemplateName = ParameterUtil.getParameterString("c", new Object[]{comment});
          // Reusing the old child keeps its component state between renders; only its parameters
          // are replaced.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
        } else {
          // Without a current component the child is built with no parent and gets its parameters
          // afterwards.
          childTemplateComponent = new Comment_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name "c" is shared by all comment children; the call parameter, the comment
        // itself, tells them apart.
        childTemplateComponent.setRefName("c");
        childTemplateComponent.setCallParam(comment);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name is what lets
          // getOldChildTemplateComponent find it in the next render.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its markup into the same builder at the current indent, inside the
        // table body.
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
    } else {
      // With no comments, only guest users see the "Issue has no comments" text; other users see
      // nothing here.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("Issue has no comments");
        builderContext.appendNewLine();
      }
    }
    // The AddComment child appears only if the current user has CREATE_COMMENT permission on the
    // issue's project; doBuildComponentTree checks the same condition so both paths agree.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("scrollable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"));
      childTemplateParameters.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      // The callback passed as "onCommentsChange" refreshes this whole section when a comment is
      // submitted or deleted.
      childTemplateParameters.put("onCommentsChange", ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOverLoadedCommentsAddHandler());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The fixed name "ac" means at most one AddComment child exists, and it is reused across
        // renders.
        final String childTemplateName = "ac";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AddComment_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ac");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Output between startContentBlock and endContentBlock goes into the "__JAVASCRIPT_CONTENT__"
    // block, not into the div markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The script finds the outer div by its widget id and the issue string, the same value written
    // as p0 above.
    builderContext.append("var cc = cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issue_comments_div").getWidgetId()));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"]);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var ");
    // The script variable name is built from "commentsList" and the issue. The later uses of this
    // name call the same expression, so they all refer to this variable.
    builderContext.append(ParameterUtil.getParameterString("commentsList", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")}));
    builderContext.append(" = new charisma.smartui.CommentsList({contentDiv: cc, mouseOverItemClass: \"selected\", selectedItemClass: \"selected\", scrollable: ");
    builderContext.append(Boolean.toString(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))));
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // On the issue list screen the new list is attached to the selected list entry, takes over key
    // handling from the issues list and gets focus.
    builderContext.append("if (!charisma.smartui.App.APP.fullIssueScreen) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (charisma.smartui.App.APP.issuesList) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.issuesList.getSelected().setComments(");
    builderContext.append(ParameterUtil.getParameterString("commentsList", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")}));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.issuesList.unhandleKeys();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(ParameterUtil.getParameterString("commentsList", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")}));
    builderContext.append(".focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // On the full issue screen the list is handed to FullScreenIssue if its instance already
    // exists.
    builderContext.append("} else if (charisma.smartui.FullScreenIssue.instance) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("//If we have instance of FullScreenIssue");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.FullScreenIssue.instance.setCommentsList(");
    builderContext.append(ParameterUtil.getParameterString("commentsList", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")}));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // If FullScreenIssue is not there yet, the script checks once more after 10 ms; if it is still
    // missing then, the list is not attached.
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("//Wait some until FullScreenIssue be initialized");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (charisma.smartui.FullScreenIssue.instance) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.FullScreenIssue.instance.setCommentsList(");
    builderContext.append(ParameterUtil.getParameterString("commentsList", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")}));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 10);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The server-side scrollable value is written as a JavaScript true or false literal, so the
    // browser evaluates this condition as a constant.
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("comment_content").getWidgetId()));
    builderContext.append("\", [])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The expand listener is added only when the comment_content div exists, which happens only
    // when there are comments; 500 is passed through as-is.
    builderContext.append("Webr.component.ElementExpander.addExpandListener(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("comment_content").getWidgetId()));
    builderContext.append("\", []), 500);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Scrolls the page to the comments wrapper after it has been set up.
    builderContext.append("$(cc).scrollTo();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    // Once the script block is closed, later output goes back to the HTML, so the closing div
    // below ends the wrapper opened at the top.
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing HTML. It must pick the same comments, child
   * names and AddComment condition as renderTemplate, or the children found in a later render will
   * not match.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("numberOfComments")) > 0) {
      // Same selection as in renderTemplate: the last maxShownComments comments, the last
      // lastLoaded comments, or all of them.
      for (Entity comment : (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("manyComments")) ? QueryOperations.skip(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueComments")), ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("numberOfComments")) - ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("maxShownComments"))) : (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("moreToLoad")) ? QueryOperations.skip(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueComments")), ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("numberOfComments")) - ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("lastLoaded"))) : ((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueComments"))))) {
        final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("comment", comment);
        childTemplateParameters.put("editMode", false);
        childTemplateParameters.put("onCommentChange", ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOverLoadedCommentsAddHandler());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = ParameterUtil.getParameterString("c", new Object[]{comment});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is registered here only in the branch that has a
          // current component.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the child is built through its parameter-only constructor
          // and has no parent.
          childTemplateComponent = new Comment_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so that each Comment child builds its own subtree.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Same permission check as in renderTemplate, so the "ac" child exists in the tree exactly
    // when it is rendered.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), CurrentUserResidence.getResident())) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("scrollable", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"));
      childTemplateParameters.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      childTemplateParameters.put("onCommentsChange", ((Comments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOverLoadedCommentsAddHandler());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ac";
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
      // Builds the AddComment subtree after registering it under the name "ac".
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * This component has no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the callback handed to the child components as their change handler. The transaction
   * wrapper below covers only creating the callback, not its later calls.
   */
  public _FunctionTypes._void_P1_E0<? super CommentChange> getOverLoadedCommentsAddHandler() {
    // Wrapper pattern shared with reloadVariables and getCommentsContent: it reuses the thread's
    // session when that is the executor's session, and otherwise opens its own.
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean ownsExecution;
    // If the thread has no session, or a session other than the executor's, prolog opens one and
    // this call owns it, which means it alone starts it, handles its failures and closes it.
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsExecution = true;
    } else {
      ownsExecution = false;
    }
    try {
      if (ownsExecution) {
        txExecutor.start();
      }
      // Every call returns a new callback object that holds a reference to this component.
      return new _FunctionTypes._void_P1_E0<CommentChange>() {
        public void invoke(CommentChange change) {
          // Only SUBMITED and DELETED changes refresh this section; other kinds of change are only
          // forwarded.
          if (change == CommentChange.SUBMITED || change == CommentChange.DELETED) {
            Widget.addCommandResponseSafe(Comments_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comments_HtmlTemplateComponent.this));
          }
          // Every change is also forwarded to the optional "onCommentsChange" template parameter,
          // so an enclosing component can react to it.
          if ((_FunctionTypes._void_P1_E0) Comments_HtmlTemplateComponent.this.getTemplateParameters().get("onCommentsChange") != null) {
            ((_FunctionTypes._void_P1_E0) Comments_HtmlTemplateComponent.this.getTemplateParameters().get("onCommentsChange")).invoke(change);
          }
        }
      };
    } catch (Throwable ex) {
      // If this call owns the session, the executor handles the error and DoNothingException is
      // thrown in its place. Otherwise the error goes to the outer owner, unchecked as-is and
      // checked wrapped in a RuntimeException.
      if (ownsExecution) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog closes the session only when this call opened it, even if an error was thrown.
      if (ownsExecution) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Recomputes the comment list, its size and manyComments inside the executor's transaction.
   * moreToLoad and lastLoaded keep their values.
   */
  public void reloadVariables() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean ownsExecution;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsExecution = true;
    } else {
      ownsExecution = false;
    }
    try {
      if (ownsExecution) {
        txExecutor.start();
      }
      // Returns once after onEnter has just loaded the list and clears the flag, so later calls
      // reload. The flag must already be set, since it is unboxed here.
      if (((Boolean) this.getTemplateVariables().get("firstLoad"))) {
        this.getTemplateVariables().put("firstLoad", false);
        return;
      }
      // Holds the issue's accessible comments as a plain list; renderTemplate and
      // doBuildComponentTree skip into this list to choose which comments to show.
      this.getTemplateVariables().put("issueComments", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAccessibleCommentsPlainList((Entity) getTemplateParameters().get("issue")));
      // numberOfComments is the size of that list, and the skip counts and the notes are computed
      // from it.
      this.getTemplateVariables().put("numberOfComments", QueryOperations.getSize(((Iterable) this.getTemplateVariables().get("issueComments"))));
      // manyComments needs both scrollable and more than maxShownComments comments. With
      // scrollable true, 5 comments and a maximum of 3 it is true; with scrollable false it is
      // false for any count.
      this.getTemplateVariables().put("manyComments", ((Boolean) getTemplateParameters().get("scrollable")) && ((Integer) this.getTemplateVariables().get("numberOfComments")) > ((Integer) this.getTemplateVariables().get("maxShownComments")));
    } catch (Throwable ex) {
      if (ownsExecution) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsExecution) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns a lazy sequence of CompositeCommentItem. The wrapper transaction covers only building
   * the sequence; the entity reads and renderer calls happen later, when the caller iterates it.
   */
  public Iterable<CompositeCommentItem> getCommentsContent(final Iterable<Entity> commentsPage, final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Entity> renderer) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean ownsExecution;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsExecution = true;
    } else {
      ownsExecution = false;
    }
    try {
      if (ownsExecution) {
        txExecutor.start();
      }
      // Each call to iterable() and each iterator() call starts a fresh state machine at state 0,
      // so the sequence can be iterated more than once.
      return Sequence.fromClosure(new ISequenceClosure<CompositeCommentItem>() {
        public Iterable<CompositeCommentItem> iterable() {
          return new Iterable<CompositeCommentItem>() {
            public Iterator<CompositeCommentItem> iterator() {
              return new YieldingIterator<CompositeCommentItem>() {
                // State -1 ends with an internal error; any state without its own case, such as 1,
                // ends the iteration.
                private int state = 0;
                private Entity currentIssue;
                private Iterator<Entity> historyIterator;
                // change is the history entry whose text is rendered, and next is the entry after
                // it. When the history runs out, next becomes the issue itself.
                private Entity change;
                private Entity next;
                // True while history entries remain to step through; once it is false, every
                // remaining comment is yielded without text.
                private boolean issueProcessingNeeded;
                private Iterator<Entity> commentIterator;
                private Entity comment;
                // Creation time and author of the current comment, compared with changeUpdated and
                // changeUpdater of the current history entry.
                private long commentCreated;
                private Entity commentCreator;
                private long changeUpdated;
                private Entity changeUpdater;
                private String text;
                private Entity accessibleComment;
                private Iterator<Entity> accessibleCommentIterator;

                // Generated state machine interleaving the merged issue history with the comments page
                protected boolean moveToNext() {
                  // Each pass runs the step for the current state: continue moves to another step,
                  // yield followed by return true hands out one item, and break goes to the
                  // accessible-comment fetch after the switch.
                  while (true) {
                    switch (this.state) {
                      case -1:
                        assert false : "Internal error";
                        return false;
                      case 0:
                        this.currentIssue = (Entity) Comments_HtmlTemplateComponent.this.getTemplateParameters().get("issue");
                        // The merged history of the issue is read once per iteration, through its
                        // iterator.
                        this.historyIterator = ListSequence.fromList(((IssueImpl) DnqUtils.getPersistentClassInstance(this.currentIssue, "Issue")).getMergedHistory(this.currentIssue)).iterator();
                        this.state = 6;
                        continue;
                      case 6:
                        // If the issue has any merged history, the comments page is paired with
                        // it. Otherwise the comments page is ignored and every accessible comment
                        // of the issue is listed from state 50.
                        if (this.historyIterator.hasNext()) {
                          this.state = 7;
                          continue;
                        }
                        this.state = 50;
                        continue;
                      case 7:
                        // Pairing starts with the issue itself as the pending entry; the comments
                        // come from the commentsPage argument.
                        this.next = this.currentIssue;
                        this.issueProcessingNeeded = true;
                        this.commentIterator = Sequence.fromIterable(commentsPage).iterator();
                        this.state = 12;
                        continue;
                      case 12:
                        // When the page has no more comments, iteration ends, and any remaining
                        // history entries are not yielded.
                        if (this.commentIterator.hasNext()) {
                          this.state = 13;
                          continue;
                        }
                        this.state = 1;
                        continue;
                      case 13:
                        this.comment = this.commentIterator.next();
                        // The "created" value is unboxed, so a comment without it would fail here.
                        this.commentCreated = (Long) PrimitiveAssociationSemantics.get(this.comment, "created", null);
                        this.commentCreator = (Entity) AssociationSemantics.getToOne(this.comment, "author");
                        this.state = 18;
                        continue;
                      case 18:
                        // While history remains, the pending entry becomes the change to render
                        // and the next history entry is loaded to compare with the comment.
                        if (this.issueProcessingNeeded) {
                          this.state = 19;
                          continue;
                        }
                        this.state = 20;
                        continue;
                      case 19:
                        this.change = this.next;
                        this.state = 22;
                        continue;
                      case 20:
                        this.state = 12;
                        this.yield(new CompositeCommentItem(null, this.commentCreated, this.commentCreator, this.comment));
                        return true;
                      case 22:
                        // Once the history runs out, state 26 turns pairing off and compares with
                        // the issue itself one more time.
                        if (this.historyIterator.hasNext()) {
                          this.state = 23;
                          continue;
                        }
                        this.state = 26;
                        continue;
                      case 23:
                        this.next = this.historyIterator.next();
                        this.state = 24;
                        continue;
                      case 24:
                        // The timestamp and user of next are what the comment is compared against.
                        this.changeUpdated = ((IssueImpl) DnqUtils.getPersistentClassInstance(this.next, "Issue")).getHistoryUpdated(this.next);
                        this.changeUpdater = (Entity) ((IssueImpl) DnqUtils.getPersistentClassInstance(this.next, "Issue")).getHistoryUpdatedBy(this.next);
                        this.state = 31;
                        continue;
                      case 26:
                        this.issueProcessingNeeded = false;
                        this.next = this.currentIssue;
                        this.state = 24;
                        continue;
                      case 31:
                        this.state = 32;
                        continue;
                      case 32:
                        this.state = 34;
                        continue;
                      case 33:
                        // The text is attached when the comment's author made the change and the
                        // comment came less than the notification wait time after it. With a
                        // change at 10800 and a comment at 10000, the state 34 test fails (10800 >
                        // 11000 is false), and the difference of -800 is below any non-negative
                        // wait time.
                        if (EntityOperations.equals(this.commentCreator, this.changeUpdater) && this.commentCreated - this.changeUpdated < NotificationJobProcessor.getTimeToWaitBeforeSend()) {
                          this.state = 45;
                          continue;
                        }
                        this.state = 46;
                        continue;
                      case 34:
                        // A change more than 1000 after the comment cannot be paired with it. With
                        // a comment at 5000 and a change at 7000, 7000 > 6000, so the comment is
                        // yielded without text and the same change is compared with the next
                        // comment.
                        if (this.changeUpdated > this.commentCreated + 1000L) {
                          this.state = 35;
                          continue;
                        }
                        this.state = 43;
                        continue;
                      case 35:
                        this.state = 37;
                        continue;
                      case 37:
                        this.state = 38;
                        this.yield(new CompositeCommentItem(null, this.commentCreated, this.commentCreator, this.comment));
                        return true;
                      case 38:
                        // After yielding a comment on its own, the next comment from the page goes
                        // through the same comparison from state 31; if there is none, iteration
                        // ends.
                        if (this.commentIterator.hasNext()) {
                          this.state = 39;
                          continue;
                        }
                        this.state = 41;
                        continue;
                      case 39:
                        this.comment = this.commentIterator.next();
                        this.commentCreated = (Long) PrimitiveAssociationSemantics.get(this.comment, "created", null);
                        this.commentCreator = (Entity) AssociationSemantics.getToOne(this.comment, "author");
                        this.state = 31;
                        continue;
                      case 41:
                        this.state = 1;
                        continue;
                      case 43:
                        // The renderer gets the change, the entry after it and the issue, and its
                        // text is kept only if the check in state 33 passes.
                        this.text = renderer.invoke(this.change, this.next, this.currentIssue);
                        this.state = 33;
                        continue;
                      case 45:
                        this.state = 48;
                        continue;
                      case 46:
                        // If there is no match, the rendered text is dropped and control goes back
                        // to state 18, which moves one step further through the history for the
                        // same comment.
                        this.state = 18;
                        continue;
                      case 48:
                        this.state = 49;
                        // The comment is yielded together with the rendered change text; then
                        // state 49 goes on to the next comment from the page.
                        this.yield(new CompositeCommentItem(this.text, this.commentCreated, this.commentCreator, this.comment));
                        return true;
                      case 49:
                        // After a paired item, the pending entry stays where it was, so the next
                        // comment is compared starting from the same history position.
                        this.state = 12;
                        continue;
                      case 50:
                        this.state = 51;
                        continue;
                      case 51:
                        // Used only when the issue has no merged history: every accessible comment
                        // of the issue, whatever commentsPage holds.
                        this.accessibleCommentIterator = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(this.currentIssue, "Issue")).getAccessibleCommentsPlainList(this.currentIssue)).iterator();
                        // break leaves the switch so that the code after it fetches the first
                        // accessible comment.
                        break;
                      case 52:
                        break;
                      case 53:
                        this.state = 54;
                        continue;
                      case 54:
                        this.state = 52;
                        // These items take their time and user from the comment's "updated" and
                        // "updatedBy" values, not from "created" and "author"; state 52 then
                        // breaks out to fetch the next comment.
                        this.yield(new CompositeCommentItem(null, (Long) PrimitiveAssociationSemantics.get(this.accessibleComment, "updated", null), (Entity) AssociationSemantics.getToOne(this.accessibleComment, "updatedBy"), this.accessibleComment));
                        return true;
                      default:
                        return false;
                    }
                    // State 1 has no case, so the next pass returns false and the sequence ends.
                    if (!this.accessibleCommentIterator.hasNext()) {
                      this.state = 1;
                      continue;
                    }
                    this.accessibleComment = this.accessibleCommentIterator.next();
                    this.state = 53;
                  }
                }
              };
            }
          };
        }
      });
    } catch (Throwable ex) {
      // Failures while building the sequence are handled like those in the other wrapped methods;
      // errors raised later, during iteration, do not pass through this handler.
      if (ownsExecution) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsExecution) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Static factory: reuses the current component's old child of this name if there is one, and
   * otherwise creates a new Comments component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      // Reusing an existing child keeps its template variables, such as lastLoaded, so onEnter's
      // setup is not redone for that instance.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Comments_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a current component, the new instance is a root named "Comments" with no parent
      // and no controller.
      templateComponent = new Comments_HtmlTemplateComponent();
    }
    // The given parameters replace those of the component in every branch, whether it is reused or
    // new.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
