/*
 * Renders one issue comment as an HTML fragment. The fragment holds a permalink anchor, a div with
 * the wiki-processed comment text, an optional list of edit, restore and delete links, and a note
 * on who may see the comment. Rendering and all three actions read the comment entity from the
 * "comment" template parameter. The "show" parameter decides whether the action list appears, and
 * onEnter sets it to false when it is absent. Client events reach changesAllowed, delete and
 * deletePermanently through event handlers. Each of those methods runs its work inside the
 * component's executor transaction unless the calling thread already holds that executor's
 * session.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for a single comment. It keeps no state of its own; everything it needs comes
 * from its template parameters and the inherited executor field.
 */
public class CommentContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * A component built with a parent but no action controller hangs off that parent, while one
   * built with a controller and no parent is a root. The two constructors that take no template
   * name use "CommentContent", the same name the static factory relies on for a root.
   */
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentContent", templateParameters);
  }
  public CommentContent_HtmlTemplateComponent() {
    super(null, null, "CommentContent");
  }

  /**
   * Each handler is registered under a path built by getEventPath from a fixed method name, so the
   * event names must match what the rendered page sends. Every handler just forwards to the method
   * of the same name on this instance.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_changesAllowed")) {
      public void handle() {
        CommentContent_HtmlTemplateComponent.this.changesAllowed();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        CommentContent_HtmlTemplateComponent.this.delete();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deletePermanently")) {
      public void handle() {
        CommentContent_HtmlTemplateComponent.this.deletePermanently();
      }
    });
  }
  /**
   * The executor chosen here is the one changesAllowed, delete and deletePermanently compare
   * against the thread's session. An InheritTransactionExecutor lets those methods join an
   * existing transaction instead of always opening a new one.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * No work is needed before rendering; the hook is left empty.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {

  }
  /**
   * Exposes the comment's to-one "permittedGroup" association as the template variable
   * "permittedGroup". The comment is looked up through the builder's current template component,
   * not through this instance.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("permittedGroup", AssociationSemantics.getToOne((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "permittedGroup"));

  }
  protected void onEnter() {

    // Defaulting "show" to false matters because the render step casts this parameter to Boolean
    // and unboxes it. A missing value would throw a NullPointerException whenever changesAllowed
    // returned true.
    if (getTemplateParameters().get("show") == null) {
      getTemplateParameters().put("show", false);
    }
  }
  /**
   * Writes markup straight into the builder, raising and lowering the indent level around nested
   * elements. Attribute values go through HtmlStringUtil.html. The wiki output and the visibility
   * label are appended as they are.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The whole fragment, including the closing div, sits inside this access check. A comment the
    // viewer cannot access therefore produces no output at all, and the tags cannot end up
    // unbalanced.
    if (((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Permalink"));
      builderContext.append("\"");
      builderContext.append(" class=\"permalink\"");
      builderContext.append(" href=\"");
      // The link points to the "Issue" template. Its issueId query parameter comes from the issue
      // that owns this comment, converted by the typeConvertManager bean. The comment entity's own
      // id is added after "#comment=", so the URL opens the issue and names this comment in the
      // fragment.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getIssue((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "Issue")).getId(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getIssue((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))) + "#comment=" + ((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")).getId()));
      builderContext.append("\">#</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div");
      // The cn attribute carries the ref path of the "commentText" child. p0 carries the comment
      // entity converted to a string by typeConvertManager. The id comes from checkId, using the
      // labeled input name together with the comment. The edit, restore and delete links below
      // repeat the same attribute pattern with their own names.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentText"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentText"), (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // The comment text goes through the wiki processor, with issue linking tied to the comment's
      // "issue" association. The result of processSafe is appended without extra escaping, so any
      // escaping rests on that processor.
      builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))).setIssueLinkissue(AssociationSemantics.getToOne((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).processSafe(builderContext));
      builderContext.appendNewLine();
      // The action list appears only when both tests pass. The first is changesAllowed on the
      // current component, which is true if DELETE or UPDATE is allowed. The second is a "show"
      // value of true. For example, a user with UPDATE rights but "show" false sees no list.
      if (((CommentContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).changesAllowed() && (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")) {

        builderContext.appendIndent();
        builderContext.append("<ul class=\"actions\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Edit is offered only when UPDATE is allowed and the comment's "deleted" flag is false. A
        // missing flag reads as false.
        if (((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.UPDATE, (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")) && !(Boolean)PrimitiveAssociationSemantics.get((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, false)) {

          builderContext.appendIndent();
          builderContext.append("<li class=\"");
          // The item gets class "last" when no delete item will follow it. Delete items are
          // written only when DELETE is allowed, so with UPDATE allowed and DELETE denied, edit is
          // the final item.
          if (!((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE, (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {
            builderContext.append("last");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editCommentLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editCommentLink"), (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
          builderContext.append("\"");
          builderContext.append(" class=\"comment-edit\"");
          builderContext.append(" href=\"javascript:void(0)\">edit</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }

        // When DELETE is allowed, a comment already flagged deleted gets restore and
        // permanent-delete links. Any other comment gets a single delete link.
        if (((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE, (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {

          // Restore and permanent delete share the same deleted-flag test, with a default of
          // false, that the edit item uses above.
          if ((Boolean)PrimitiveAssociationSemantics.get((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, false)) {

            builderContext.appendIndent();
            builderContext.append("<li>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restoreCommentLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restoreCommentLink"), (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">restore</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // Permanent delete always closes the list in this branch, so it carries class "last".
            builderContext.append("<li class=\"last\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permanentCommentDelete"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permanentCommentDelete"), (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            builderContext.append(" class=\"comment-delete\"");
            builderContext.append(" href=\"javascript:void(0)\">delete permanently</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          } else {

            builderContext.appendIndent();
            // In the not-deleted branch, delete is the only DELETE item and always comes last.
            builderContext.append("<li class=\"last\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteComment"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteComment"), (com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
            builderContext.append("\"");
            builderContext.append(" class=\"comment-delete\"");
            builderContext.append(" href=\"javascript:void(0)\">delete</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          }
        }

        // Closes the ul opened once the action-list condition held, bringing the indent back to
        // the div level.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }

      // The visibility paragraph appears only for comments the entity reports as exclusively
      // visible. The label from getVisibilityLabel is inserted without HtmlStringUtil.html.
      if (((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isExclusivelyVisible((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {

        builderContext.appendIndent();
        builderContext.append("<p class=\"visible\">visible to ");
        builderContext.append(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getVisibilityLabel((com.jetbrains.teamsys.database.Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }

      // Closes the div opened before the comment text and brings the indent back to where the
      // permalink started.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
  /**
   * Binding population needs no work; the hook is left empty.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Works out whether the current user may change the comment at all, meaning DELETE or UPDATE is
   * allowed. The render step calls it to decide whether to draw the action list, and it can also
   * be reached as an event.
   */
  private boolean changesAllowed() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // A new unit of work is used when the thread has no session, or when its session is not the
    // executor's. For example, during a render that already runs in the executor's session, tran
    // equals exec.getSession(), so useExec is false and prolog, start and epilog are all skipped.
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // DELETE is checked before UPDATE, and the second check runs only if the first one fails.
      return ((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE, (com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment")) || ((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.UPDATE, (com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"));
    } catch (Throwable ex) {
      // Inside its own unit of work, an error goes to the executor's handler and is replaced by a
      // DoNothingException. Inside a caller's transaction, runtime exceptions pass through
      // unchanged and checked ones are wrapped, so the caller's handling decides what happens.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        // epilog gets the session returned by prolog. It runs whether the body returned or threw,
        // but only for a unit of work this method opened itself.
        exec.epilog(tran);
      }
    }
  }
  /**
   * Handles the delete event. It uses the same executor and exception pattern as changesAllowed,
   * asks the comment entity to delete itself, commits, and then has the parent redraw.
   */
  private void delete() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The DELETE permission check is handed to UserImpl.checkAccess as a closure, together with
      // the message to report. It runs before the comment's delete method is reached.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE, (com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"));
        }
      }, "You have no access to perform this operation.");
      ((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"), "IssueComment")).delete((com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"));
      // The deletion is committed within the current transient session before the parent is
      // updated. The parent is cast to CommentText_HtmlTemplateComponent, so this component must
      // be placed under that type for delete to finish without a ClassCastException.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((CommentText_HtmlTemplateComponent)getParentTemplateComponent()).update();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Handles the permanent-delete event. It follows the same transaction and DELETE access pattern
   * as delete, but removes the entity through EntityOperations instead of calling the comment's
   * own delete. It does not ask the parent to update.
   */
  public void deletePermanently() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueCommentImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"), "IssueComment")).isAccessible(OperationImpl.DELETE, (com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"));
        }
      }, "You have no access to perform this operation.");
      // Removes the comment entity itself. After this, the "comment" parameter refers to a removed
      // entity, so nothing later in this method reads it.
      EntityOperations.remove((com.jetbrains.teamsys.database.Entity)getTemplateParameters().get("comment"));
      // Commits the removal in the current transient session while the unit of work is still open.
      // Any failure then flows into the same catch handling as the rest of the body.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns the component to render for this template, either reused or new, with its parameters
   * replaced by the given map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      // Under a parent, an earlier child registered under templateName is reused if the builder
      // has one. Only when there is none is a new child created and attached to the current
      // component.
      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (oldChildTemplateComponent == null) {
        oldChildTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
      templateComponent = oldChildTemplateComponent;
    } else {
      // With no current component, a new root is built under the default name "CommentContent",
      // ignoring templateName.
      templateComponent = new CommentContent_HtmlTemplateComponent();
    }
    // The parameters are replaced in both cases, so a reused child renders with this call's
    // comment and "show" values rather than the old ones.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
