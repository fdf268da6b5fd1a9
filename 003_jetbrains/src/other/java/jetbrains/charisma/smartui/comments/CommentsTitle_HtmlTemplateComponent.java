/*
 * Renders the title bar of an issue's comments section as HTML through a TBuilderContext: a root
 * div holding either an attribute-style toggle div with the comment count, "Add comment" or "No
 * comments", or a plain "Comments (n)" label. The template parameters "issue", "issueChange",
 * "isAttribute" and "commentsExpanded" are state shared by renderTemplate and getClasses. onEnter
 * defaults the two boolean flags so that both methods can unbox them. getClasses builds the CSS
 * class list, both during rendering and from the registered "methodCall_getClasses" event. The
 * static getTemplateComponent reuses or creates the component for a label, then assigns its
 * parameters.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class CommentsTitle_HtmlTemplateComponent extends TemplateComponent {

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String labelToChild, Map<String, Object> templateParameters) {
    super(
      null,
      parentTemplateComponent,
      labelToChild,
      templateParameters
    );
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String labelToChild) {
    super(
      null,
      parentTemplateComponent,
      labelToChild
    );
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController controller, String labelToChild, Map<String, Object> templateParameters) {
    super(
      controller,
      null,
      labelToChild,
      templateParameters
    );
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String labelToChild, Map<String, Object> templateParameters) {
    super(
      controller,
      parentTemplateComponent,
      labelToChild,
      templateParameters
    );
  }

  /**
   * The top-level constructors have no controller and no parent and use the fixed label
   * "CommentsTitle".
   */
  public CommentsTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(
      null,
      null,
      "CommentsTitle",
      templateParameters
    );
  }

  public CommentsTitle_HtmlTemplateComponent() {
    super(
      null,
      null,
      "CommentsTitle"
    );
  }

  @Override
  protected void initEventHandlers() {
    // The handler reads "__param__disabled" as a Boolean and unboxes it, so the event request has
    // to carry that parameter.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getClasses")) {
      public void handle() {
        CommentsTitle_HtmlTemplateComponent.this.getClasses((((Boolean)ControllerOperations.getEventParameter("__param__disabled", Boolean.class)).booleanValue()));
      }
    }
    );
  }

  @Override
  protected void createExecutor() {
    // getClasses reads this executor for its session handling, so it must be created before
    // getClasses runs.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Missing flags become false; renderTemplate and getClasses cast these values to Boolean and
    // unbox them without a null check.
    if ((getTemplateParameters().get("isAttribute") == null)) {
      getTemplateParameters().put("isAttribute", false);
    }
    if ((getTemplateParameters().get("commentsExpanded") == null)) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> __wrapper__env__, TBuilderContext builderContext) {

    // The element id is resolved before any output and registered as the refresh target, so a
    // partial refresh can find this root div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot")});
    setRefreshElementId(id);

    // When the hidden rendering path handles the component, nothing else is appended.
    if (tryRenderHidden(__wrapper__env__, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();


    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsTitleRoot"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Attribute mode draws a clickable toggle; otherwise only a plain text label with the count is
    // written.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute")).booleanValue()) {
      // Without permission to create or view comments, the else branch draws a disabled "No
      // comments" div instead of the toggle.
      if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).canCreateOrViewComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.appendIndent();


        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsDiv"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsDiv"))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        // With isAttribute true and commentsExpanded true, getClasses(false) yields "attribute
        // dark active toggleCommentsAnchor".
        builderContext.append(((CommentsTitle_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getClasses(false));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();


        builderContext.append("<span class=\"attribute-name\">");
        // An issue with comments shows its count and a " Comments" suffix; an issue without
        // comments shows "Add comment" in the same span.
        if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
          builderContext.appendIndent();


          builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
          // The && short-circuit guarantees issueChange is non-null before getNewCommentsCount is
          // called on it. For example, 5 comments with 2 new renders roughly
          // "5(<strong>2</strong>) Comments"; with 0 new, only "5 Comments" appears.
          if ((new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "issueLinks2")) != null && !(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), null))) && ((IssueChangeImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), "IssueChange")).getNewCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"))) > 0) {
            builderContext.appendIndent();


            builderContext.append("(<strong>");
            builderContext.append(HtmlStringUtil.html(((IssueChangeImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), "IssueChange")).getNewCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")))));
            builderContext.append("</strong>)");
            builderContext.appendNewLine();

          }
          builderContext.append(" Comments");
          builderContext.appendNewLine();

        } else {
          builderContext.appendIndent();


          builderContext.append("Add comment");
          builderContext.appendNewLine();

        }
        // Closes the attribute-name span and adds the shader span inside the toggle div.
        builderContext.append("</span><span class=\"shader\">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();


        builderContext.append("</div>");
        builderContext.appendNewLine();

      } else {
        builderContext.appendIndent();


        builderContext.append("<div");
        builderContext.append(" class=\"");
        // getClasses(true) yields "attribute dark disabled", without the toggle anchor class.
        builderContext.append(((CommentsTitle_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getClasses(true));
        builderContext.append("\"");
        builderContext.append(">No comments</div>");
        builderContext.appendNewLine();

      }

    } else {
      builderContext.appendIndent();


      builderContext.append("Comments <span class=\"light\">(");
      // The count falls back to 0L when hasComments is false, giving "Comments (0)".
      builderContext.append(HtmlStringUtil.html((((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) ? ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) : 0L)));
      builderContext.append(")</span>");
      builderContext.appendNewLine();

    }

    // Undoes the increaseIndent made after the root div opened, so the closing tag lines up with
    // its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();


    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  @Override
  protected void doPopulateBindings(Map<String, Object> __wrapper__env__, PopulateParameters __bindingsController__) {
  }

  /**
   * Returns an empty string when isAttribute is false; disabled only matters in attribute mode,
   * where it replaces the active and toggle classes.
   */
  public String getClasses(boolean disabled) {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __prevSession__ = __transactionExecutor__.getThreadSession();
    boolean __needToClose__;
    // Opens a session only when the thread has none or holds a different one than the executor's.
    // __needToClose__ records whether this call owns the session and must close it.
    if (__prevSession__ == null || __prevSession__ != __transactionExecutor__.getSession()) {
      __prevSession__ = __transactionExecutor__.prolog();
      __needToClose__ = true;
    } else {
      __needToClose__ = false;
    }
    try {
      if (__needToClose__) {
        // The transaction is started only for a session this call opened; otherwise the caller's
        // transaction is reused.
        __transactionExecutor__.start();
      }

      StringBuilder _classes_ = new StringBuilder();
      if (((Boolean)getTemplateParameters().get("isAttribute")).booleanValue()) {
        _classes_.append("attribute ");
        _classes_.append("dark");
        if (disabled) {
          _classes_.append(" disabled");
        } else {
          if (((Boolean)getTemplateParameters().get("commentsExpanded")).booleanValue()) {
            _classes_.append(" active");
          }
          _classes_.append(" toggleCommentsAnchor");
        }
      }
      return _classes_.toString();
    } catch (Throwable e) {
      // An owned transaction hands the failure to the executor and ends with DoNothingException.
      // Inside a caller's transaction the error propagates, and checked throwables are wrapped in
      // RuntimeException.
      if (__needToClose__) {
        __transactionExecutor__.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw (RuntimeException)e;
        }
        throw new RuntimeException(e);
      }

    } finally {
      // Runs on every exit path of an owned session and passes the session saved before prolog to
      // epilog.
      if (__needToClose__) {
        __transactionExecutor__.epilog(__prevSession__);
      }
    }
  }

  /**
   * Called while rendering a parent: the builder context's current component becomes the parent of
   * the returned child.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String labelToChild, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      // Looks up the component the builder context returns for this label and creates a new one
      // only when none is returned.
      templateComponent = builderContext.getOldChildTemplateComponent(labelToChild);
      if (templateComponent == null) {
        templateComponent = new CommentsTitle_HtmlTemplateComponent(parentTemplateComponent, labelToChild);
      }
    } else {
      // A top-level invocation has no parent template component
      templateComponent = new CommentsTitle_HtmlTemplateComponent();
    }

    // Parameters are replaced on both reused and new components, so values from an earlier render
    // are not kept.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
